/*
 * Binds a mixed list of Product and GameCard items to rows of the given layout. Each row shows the
 * item's toString as its name and a description that depends on the item's type. Every row's buy
 * button gets the one listener set through setButtonClickListener.
 */
package com.solnonia.myplaysdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.Product;

import java.util.List;

/**
 * 商品清單的列：名稱、說明與購買按鈕。遊戲卡列的說明為其狀態文字。
 */
public class ProductListAdapter extends ArrayAdapter<Object> {
	private int resource;
	private View.OnClickListener buttonClickListener;

	public ProductListAdapter(Context context, int resource, List<Object> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		buttonClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only a null convertView inflates a new one.
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);

		Object item = getItem(position);
		// Items of any other type get an empty description, so a recycled row never keeps its old
		// text.
		String description = "";
		if (item instanceof Product)
			description = ((Product) item).getDescription();
		else if (item instanceof GameCard)
			description = ((GameCard) item).getStatusDes();

		((TextView) row.findViewById(R.id.name)).setText(item.toString());
		((TextView) row.findViewById(R.id.description)).setText(description);
		// Set on every bind so recycled rows pick up the current listener; before
		// setButtonClickListener is called it is null and the button has no listener.
		row.findViewById(R.id.buy).setOnClickListener(buttonClickListener);
		return row;
	}
}
