/*
 * A floating, draggable icon in a popup window that opens a row of server-configured menu buttons.
 * show fetches the button-bar configuration in the background, storing icon URLs, the customer
 * release and a sequence-sorted MenuItem list. Then, on the main thread, it inflates the window
 * layout, wires up the icon, builds the first-level row unless the launcher package checked in the
 * constructor is installed, and shows the popup at the left edge halfway down the screen. Clicking
 * the icon either launches that app or toggles the row; first-level buttons open a second-level
 * dialog or a member page.
 */
package com.solnonia.myplaysdk.widget;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.util.ResUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小幫手
 */
public class AssistiveTouch {
	private DisplayMetrics metrics;
	private Activity activity;
	private LayoutInflater inflater;
	private PopupWindow window;
	private LinearLayout windowLayout;
	private AlertDialog lv2menu;
	
	private LinearLayout lv1menu;
	private ImageView menu;
	private ViewGroup.LayoutParams iconLp;
	
	private MyplayService mps;
	private Picasso picasso;
	private ArrayList<MenuItem> menuItems;
	/**
	 * True when a launch intent exists for the package named in the constructor; then a click on
	 * the icon starts that app and no first-level row is built.
	 */
	private boolean isSyntrendVersion;
	private ResUtil res;
	
	private int totalRelease;
	private String floatIconUrl;
	private String floatIconOpenedUrl;
	private String closeIconUrl;
	
	public AssistiveTouch(Activity activity) {
		this.activity = activity;
		this.picasso = Picasso.with(activity);
		
		// 確認 Syntrend 版本
		String packageName = "air.myplay1";
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity.
		isSyntrendVersion = (intent != null);
		
		res = new ResUtil(activity);
	}
	
	public void show() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					mps = MyplayService.getInstance();
					JSONObject jo = mps.getButtonbar();
					String returnCode = jo.getString("RETURN_CODE");
					
					// Only a RETURN_CODE of "-100" counts as success. Any other value, or an
					// exception below, cancels the task, so onPostExecute is skipped and no icon
					// is shown.
					if (! ("-100").equals(returnCode)) {
						this.cancel(true);
						return null;
					}
					
					totalRelease = jo.getInt("TOTAL_RELEASE");
					// This is static, so every MenuItem built in the loop below reads it; it must
					// be set before that loop runs.
					MenuItem.customerRelease = jo.getString("CUSTOMER_RELEASE");
					floatIconUrl = jo.getString("ROOT_ICON_URL");
					floatIconOpenedUrl = jo.getString("ROOT_ICON_OPEN_URL");
					closeIconUrl = jo.getString("CLOSE_ICON_URL");
					
					// BUTTON_INFO is optional; without it menuItems stays null and the row gets
					// only the close button.
					JSONArray ja = jo.optJSONArray("BUTTON_INFO");
					
					if (ja != null) {
						menuItems = new ArrayList<MenuItem>();
						
						for (int i = 0; i < ja.length(); i++) {
							JSONObject itemInfo = ja.getJSONObject(i);
							menuItems.add(new MenuItem(itemInfo));
						}
						
						// Sorts by SEQ in ascending order through MenuItem.compareTo.
						Collections.sort(menuItems);
					}
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					this.cancel(true);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				inflater = LayoutInflater.from(activity);
				windowLayout = (LinearLayout) inflater.inflate(res.getLayoutId("window_layout"), null);
				menu = (ImageView) windowLayout.findViewById(res.getId("menu_icon"));
				// The icon's layout params are reused for every first-level button and the close
				// button, so they all share its size.
				iconLp = menu.getLayoutParams();
				
				createMenu();
				
				// 啟動 Syntrend 版本不需要選單
				if (! isSyntrendVersion)
					createLv1Menu();
				
				View parent = activity.findViewById(android.R.id.content);
				metrics = activity.getResources().getDisplayMetrics();
				window = new PopupWindow(windowLayout,
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// With NO_GRAVITY, x 0 and y half the screen height place the popup's top-left
				// corner at the left edge, midway down; on a 1920-px-tall screen, y is 960.
				window.showAtLocation(parent, Gravity.NO_GRAVITY,
						0, metrics.heightPixels / 2);
			}
		}.execute();
	}

	/**
	 * 建立可拖曳、放開後吸附左右兩端的浮動 ImageView
	 */
	private void createMenu() {
		menu.setAlpha(165);
		menu.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The popup is centred under the finger by subtracting half the icon size from the
				// raw screen coordinates; a touch at (300, 800) on a 100-px icon gives the origin
				// (250, 750).
				final int x = (int) event.getRawX() - v.getWidth() / 2;
				final int y = (int) event.getRawY() - v.getHeight() / 2;
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						alignNearestSide(event, y);
						break;
					case MotionEvent.ACTION_MOVE:
						// Moves whose x lies past the screen width are ignored.
						if (x <= metrics.widthPixels) {
							window.update(x, y, LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
						}
						break;
						
					default:
						break;
				}
				
				// Returning false leaves the event unconsumed, so the click listener still gets
				// taps.
				return false;
			}

			private void alignNearestSide(MotionEvent event, final int y) {
				int leftX = 0;
				int rightX = metrics.widthPixels;
				int middleX = metrics.widthPixels / 2;
				
				// The icon snaps to x 0 if released left of the midpoint, otherwise to the screen
				// width; with a width of 1080 and a release at 700 (not below 540), it animates
				// from 700 to 1080.
				int i = (event.getRawX() < middleX) ? leftX: rightX;
				ValueAnimator animation = ValueAnimator.ofInt((int) event.getRawX(), i);
				animation.addUpdateListener(new AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						Integer value = (Integer) animation.getAnimatedValue();
						// y stays fixed at the release height while only x animates.
						window.update(value, y,
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
					}
				});
				animation.start();
			}
		});
		
		menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isSyntrendVersion) {
					startHomeApp();
				} else {
					toggleMenu();
				}
			}
		});
		
		picasso.load(floatIconUrl)
			.fit()
			.into(menu);
	}

	private void startHomeApp() {
		String packageName = "air.myplay1";
		Intent intent = activity.getPackageManager()
				.getLaunchIntentForPackage(packageName);
		// Reached only when isSyntrendVersion is true, that is, when a launch intent existed at
		// construction time.
		activity.startActivity(intent);
	}
	
	/**
	 * 這個為第一層選單。<br>
	 * 會透過設定檔的設定，<br>
	 * 顯示第一層圖示 ICON_URL 和點擊圖示後的效果（新版會員中心 or 第二層選單）。
	 */
	private void createLv1Menu() {
		lv1menu = (LinearLayout) windowLayout.findViewById(res.getId("lv1menu"));
		
		// null when the response had no BUTTON_INFO array.
		if (menuItems != null) {
			for (final MenuItem menuItem: menuItems) {
				final ImageView button = createLv1MenuButton(menuItem);
				lv1menu.addView(button);
			}
		}
		
		// The close button is always added last in the row.
		ImageView close = createCloseButton();
		lv1menu.addView(close);
	}

	/**
	 * 建立選單按鈕
	 */
	private ImageView createLv1MenuButton(final MenuItem menuItem) {
		final ImageView lv1Button = new ImageView(activity);
		lv1Button.setLayoutParams(iconLp);
		
		picasso.load(menuItem.getIconUrl())
			.fit()
			.into(lv1Button);
		
		lv1Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marking the item clicked before reloading its icon makes getIconUrl switch from
				// the hint icon to the normal one for HINT_ONCE items.
				menuItem.setEverClicked(true);
				toggleMenu();
				
				Picasso
					.with(activity)
					.load(menuItem.getIconUrl())
					.fit()
					.into(lv1Button);
				
				// hasSubmenu is true whenever the item had a BUTTON_LV2_INFO array, even an empty
				// one.
				if (menuItem.hasSubmenu()) {
					AlertDialog dialog = createLv2Menu(menuItem);
					dialog.show();
				} else {
					String url = menuItem.getServiceUrl();
					MyplaySdk.getInstance().showMemberPageWith(url);
				}
			}
		});
		
		return lv1Button;
	}
	
	/**
	 * 第二層選單，點擊第一層圖示後顯示
	 */
	private AlertDialog createLv2Menu(final MenuItem menuItem) {
		RelativeLayout titlebar = (RelativeLayout) 
				inflater.inflate(res.getLayoutId("lv2menu_titlebar"), null);
		final ImageView icon = (ImageView) titlebar.findViewById(res.getId("lv2menu_icon"));
		final ImageView close = (ImageView) titlebar.findViewById(res.getId("lv2menu_close"));
		TextView title = (TextView) titlebar.findViewById(res.getId("lv2menu_title"));
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the field that is assigned at the end of this method, so it dismisses the
				// most recently created second-level dialog.
				lv2menu.dismiss();
			}
		});
		title.setText(menuItem.getSubmenuTitle());
		
		picasso.load(menuItem.getSubmenuIconUrl())
			.fit()
			.into(icon);
		
		picasso.load(res.getDrawableId("btn_close"))
			.fit()
			.into(close);
		
		final List<SubmenuItem> submenuItemList = menuItem.getSubmenuItemList();
		// Names are copied in list order, so the dialog's "which" index maps back to the same
		// SubmenuItem in the listener.
		String[] items = new String[submenuItemList.size()];
		
		for (int i = 0; i < submenuItemList.size(); i++) {
			items[i] = submenuItemList.get(i).getName();
		}
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = submenuItemList.get(which).getServiceUrl();
				MyplaySdk.getInstance().showMemberPageWith(url);
			}
		};
		
		// Each row inflates lv2menu_item and puts the name into its lv2menu_message view.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				res.getLayoutId("lv2menu_item"),
				res.getId("lv2menu_message"),
				items);
		
		lv2menu = new AlertDialog.Builder(activity)
			.setCustomTitle(titlebar)
			.setAdapter(adapter, listener)
			.create();
		
		return lv2menu;
	}
	
	private ImageView createCloseButton() {
		ImageView close = new ImageView(activity);
		close.setLayoutParams(iconLp);
		
		picasso.load(closeIconUrl)
			.fit()
			.into(close);
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
					.setMessage(R.string.close_assistiveTouch_msg)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing the popup removes the whole floating icon; it only comes
							// back through another call to show().
							window.dismiss();
						}
					})
					.setNegativeButton(R.string.button_cancel, null)
					.show();
			}
		});
		
		return close;
	}
	
	/**
	 * 開關選單顯示
	 */
	private void toggleMenu() {
		// Open state uses the opened icon at full alpha 255; closed state uses the normal icon at
		// 165 out of 255.
		if (lv1menu.getVisibility() == View.VISIBLE) {
			lv1menu.setVisibility(View.GONE);
			
			picasso.load(floatIconUrl)
				.fit()
				.into(menu);
			
			menu.setAlpha(165);
		} else {
			lv1menu.setVisibility(View.VISIBLE);
			
			picasso.load(floatIconOpenedUrl)
				.fit()
				.into(menu);
			
			menu.setAlpha(255);
		}
	}
	
	public void dismiss() {
		// Does nothing if show has not yet created the window.
		if (window != null)
			window.dismiss();
	}
}
