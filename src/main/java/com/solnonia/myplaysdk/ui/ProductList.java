/*
 * Shows a list of game cards and products fetched in the background, and routes each row's buy
 * button to a purchase flow. onCreate copies the server and role ids from the launching intent
 * into LoginInfo, then initListView loads both lists off the main thread and installs an adapter
 * whose button listener is buyButtonClick. A click first checks account binding, then finds the
 * row's item from the clicked view's position and hands it to dispatchPayment, which picks the
 * product or game-card path. Results from a payment activity come back through onActivityResult.
 */
package com.solnonia.myplaysdk.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.app.State;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.Product;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ProductList extends ListActivity {
	private MyplaySdk sdk;
	private MyplayService mps;
	private AsyncTask<Void, Void, Void> asyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("商品清單");

		Bundle extras = this.getIntent().getExtras();
		// The launching intent must carry extras with "serverId" and "roleId"; getExtras() gives
		// null for an intent without extras.
		LoginInfo.setServerId(extras.getString("serverId"));
		LoginInfo.setRoleId(extras.getString("roleId"));
		mps = MyplayService.getInstance();
		sdk = MyplaySdk.getInstance();
		
		initListView();
	}

	private void initListView() {
		asyncTask = new AsyncTask<Void, Void, Void>() {
			// Rows for the adapter: all game cards first, then all products, so list positions
			// follow that order. It is filled on the worker thread and read in onPostExecute only
			// after doInBackground returns.
			private List<Object> list;
			
			@Override
			protected Void doInBackground(Void... params) {
				list = new ArrayList<Object>();
				// Both fetches run before anything is added, so if either throws the list stays
				// empty and the screen shows no rows.
				try {
					List<GameCard> gameCardList = mps.getGamecardList();
					List<Product> productList = mps.getProductList();

					// 遊戲卡
					list.addAll(gameCardList);
					// 商品
					list.addAll(productList);
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				ProductListAdapter adapter = new ProductListAdapter(
						ProductList.this, R.layout.product_list_item, list);
				adapter.setButtonClickListener(buyButtonClick);
				setListAdapter(adapter);
			}
		}.execute();
	}

	private View.OnClickListener buyButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (! LoginInfo.isBundling()) {
				sdk.showAlert(ProductList.this, "您需完成帳號綁定才能使用購買功能。\n"
						+ "請重新登入完成綁定手續。");
				
				return;
			}

			// Maps the clicked button back to its row index, which indexes the same combined list
			// the adapter was built from.
			int position = getListView().getPositionForView(v);
			Object item = getListAdapter().getItem(position);

			dispatchPayment(item);
		}
	};

	/**
	 * 判斷是產品，或是遊戲卡，繼而呼叫不同的購買流程。
	 */
	private void dispatchPayment(Object item) {
		// 產品
		if (item instanceof Product) {
			Product product = (Product) item;

			if (! product.isAllowed())
				sdk.showAlert(this, product.getUnallowedMsg());
			else
				sdk.showPaymentListDialog(this, product.getId());
		}
		// 遊戲卡
		else if (item instanceof GameCard) {
			GameCard gamecard = (GameCard) item;

			if (! gamecard.isStatus())
				sdk.showAlert(this, gamecard.getStatusDes());
			else
				sdk.showGameCardPage(this, gamecard.getId(),
						gamecard.getName());
		}
	}

	/**
	 * Only the Google Play purchase is passed to verifyResult; all other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Payment
		if (requestCode == State.GOOGLE_PAYMENT)
			sdk.verifyResult(data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// With the task cancelled, onPostExecute does not run, so a load that finishes after the
		// activity is gone never sets an adapter on it.
		asyncTask.cancel(true);
	}
}
