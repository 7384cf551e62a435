/*
 * Shows a payment prompt that quotes a price in K coins and in diamonds next to the user's balance
 * of each, and hands every tap except the close icon to a PaymentListener. The caller passes the
 * initial texts in a map that is read once in onCreate. Later balance updates and error text go
 * through setKcoinBalance, setDiamondBalance and showError, which only work after the dialog has
 * been created, because the views are looked up there. Hiding or dismissing always clears the
 * error line.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;

import java.util.HashMap;
import java.util.Map;

public class PaymentDialog extends Dialog implements android.view.View.OnClickListener{

	private TextView titleView;
	private Button leftButton;
	private Button rightButton;
	private TextView payKcoinView;
	private TextView payDiamondView;
	private TextView myKcoinView;
	private TextView myDiamondView;
	private TextView errorView;
	private TextView rechargeView;
	private ImageView closeView;
	
	/**
	 * Display values keyed by top, costkcoin, costdiamond, kcoin and diamond; the constructor
	 * replaces this empty map with the caller's own map.
	 */
	private Map<String,Object> data=new HashMap<String, Object>();
	private PaymentListener listener;
	private Context context;
	
	public PaymentDialog(Context context,Map<String,Object> data,PaymentListener listener)
	{
		super(context, R.style.ForumDetailDialog);
		this.data=data;
		this.context=context;
		this.listener=listener;
	}
	
	/**
	 * Updates the K coin balance text, hides any error and switches the left button to the yellow
	 * background, replacing the gray one that onCreate sets for a zero balance.
	 */
	public void setKcoinBalance(String kcoin)
	{
		myKcoinView.setText("账户余额："+kcoin+"(K币)");
		errorView.setVisibility(View.GONE);
		leftButton.setBackgroundResource(R.drawable.yellow_fdc500_radius_33px_rectangle);
	}
	
	public void setDiamondBalance(String diamond)
	{
		myDiamondView.setText(diamond+"颗钻石");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_payment);
		
		titleView=(TextView)findViewById(R.id.top);
		leftButton=(Button)findViewById(R.id.left);
		rightButton=(Button)findViewById(R.id.right);
		payKcoinView=(TextView)findViewById(R.id.pay_kcoin);
		payDiamondView=(TextView)findViewById(R.id.pay_diamond);
		myKcoinView=(TextView)findViewById(R.id.my_kcoin);
		myDiamondView=(TextView)findViewById(R.id.my_diamond);
		errorView=(TextView)findViewById(R.id.error);
		rechargeView=(TextView)findViewById(R.id.recharge);
		closeView=(ImageView)findViewById(R.id.close);
		
		// All five keys must be present, because toString is called on each value without a null
		// check.
		titleView.setText(data.get("top").toString());
		payKcoinView.setText(data.get("costkcoin").toString());
		payDiamondView.setText(data.get("costdiamond").toString());
		myKcoinView.setText("账户余额："+data.get("kcoin").toString()+"(K币)");
		myDiamondView.setText(data.get("diamond").toString()+"颗钻石");
		rechargeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		// Balances are parsed as numbers, so kcoin and diamond must hold numeric text; for example
		// kcoin "0" parses to 0.0 and grays the left button, while "12.5" keeps the layout's
		// background.
		if(Double.parseDouble(data.get("kcoin").toString())<=0)
			leftButton.setBackgroundResource(R.drawable.gray_c2c2c2_radius_33px_rectangle);
		if(Double.parseDouble(data.get("diamond").toString())<=0)
			rightButton.setBackgroundResource(R.drawable.gray_c2c2c2_radius_33px_rectangle);
		
		errorView.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		rechargeView.setOnClickListener(this);
		closeView.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// The close icon dismisses the dialog here; the error line, both buttons and the recharge
		// link all go to the listener, which tells them apart by view id.
		if(v.getId()==R.id.close)
			dismiss();
		else
			listener.onPaymentClick(v);
	}
	
	public void showError(String msg)
	{
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(msg);
	}
	
	public interface PaymentListener{
		public void onPaymentClick(View v);
	}
	
	@Override
	public void dismiss() {
		errorView.setVisibility(View.GONE);
		super.dismiss();
	}
	
	@Override
	public void hide() {
		errorView.setVisibility(View.GONE);
		super.hide();
	}
}
