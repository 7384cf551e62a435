/*
 * Result screen that shows up to four lines of text from the intent bundle keys text1 to text4,
 * together with a fixed icon. The value of text4 decides whether text3 may show and which
 * help-page anchor the text4 link opens. The close button finishes the screen with a slide-out,
 * and every key press is swallowed.
 */
package com.zenvivik.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

public class Success extends BaseActivity {
    
    private View closeButton;
    private ImageView iconView;
    private TextView titleText;
    private TextView subtitleText;
    private TextView detailText;
    private TextView actionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_success);
        
        final Bundle extras = getIntent().getBundleExtra("bundle");
        
        closeButton = findViewById(R.id.close);
        
        iconView = (ImageView) findViewById(R.id.icon);
        titleText = (TextView) findViewById(R.id.text1);
        subtitleText = (TextView) findViewById(R.id.text2);
        detailText = (TextView) findViewById(R.id.text3);
        actionText = (TextView) findViewById(R.id.text4);
        
        
        
        // text2, text4 and, outside the team case, text3 must be non-null because equals is called
        // on them; an empty string hides the matching line.
        titleText.setText(extras.getString("text1"));
        if(!extras.getString("text2").equals("")){
        	subtitleText.setVisibility(View.VISIBLE);
        	subtitleText.setText(extras.getString("text2"));
        }else{
        	subtitleText.setVisibility(View.GONE);
        }
        // Both branches load the same drawable; in the team case the detail line stays hidden
        // whatever text3 holds.
        if(extras.getString("text4").equals("如何管理团队")){
        	ImageLoader2.loadImage(R.drawable.success_team, iconView, getApplicationContext());
        	detailText.setVisibility(View.GONE);
        }else{
        	ImageLoader2.loadImage(R.drawable.success_team, iconView, getApplicationContext());
        	if(!extras.getString("text3").equals("")){
        		detailText.setVisibility(View.VISIBLE);
        		detailText.setText(extras.getString("text3"));
        	}else{
        		detailText.setVisibility(View.GONE);
        	}
        }
        actionText.setText(extras.getString("text4"));
        
        View.OnClickListener onClickListener=new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.close:
					Success.this.finish();
					// Called right after finish so the screen leaves with the right-slide
					// animation.
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					break;

				case R.id.text4:
					if(extras.getString("text4").equals("如何管理团队")){
						
			        	ActivityNavigator.openAdvertisement(Success.this, "http://article.example/help/index.html#useteam");
					}else{
			        	ActivityNavigator.openAdvertisement(Success.this, "http://article.example/help/index.html#createcard");
			        	
					}
				break;
					
				default:
					break;
				}
			}
        	
        };
        closeButton.setOnClickListener(onClickListener);
        actionText.setOnClickListener(onClickListener);

    }

    /**
     * Returning true for every key also consumes back, so the close button is the only way off
     * this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
    }
    
}
