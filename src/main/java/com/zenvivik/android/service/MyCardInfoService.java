package com.zenvivik.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.bean.MyBusinessCardInfo;
import com.zenvivik.android.bean.VIPInfo;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.GsonUtils;

import rx.functions.Action0;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one refresh of the per-account card cache and card templates per start command, and stops
 * itself when both checks finish without an exception.
 */
public class MyCardInfoService extends Service{
	private SharedPreferences cardPrefs;
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
    	Schedulers.io().createWorker().schedule(new Action0() {
    		@Override
    		public void call() {
    			try{
    				// Stays 0 unless a card with status "1" is found. It is stored as
    				// cardlist_status.
    				int cardliststatus = 0;
        			cardPrefs = getSharedPreferences("card",MODE_PRIVATE);
    				// 名片信息及模板更新时间
	                JSONObject cardUpResponse = new ApiClient(MyCardInfoService.this).getLastUpdateTime();
	                int errno = cardUpResponse.getInt("errno");
	                // 判断服务器名片信息是否更新，更新时更新本地数据
	                if (errno == 0 && !cardPrefs.getString("cardlastuptime"+BaseActivity.account.getUid(),"").equals(cardUpResponse.getJSONObject("data").getString("cardlastuptime"))) {
	    				JSONObject rootData = new ApiClient(MyCardInfoService.this).getMyCardList();
		                // An empty data array means no card info, so nothing card related is
		                // written or broadcast.
		                if(!rootData.getString("data").equals("[]")){
					        String cost_kcoin = rootData.getJSONObject("data").getJSONObject("costlist").getString("cost_kcoin");
					        String cost_diamond = rootData.getJSONObject("data").getJSONObject("costlist").getString("cost_diamond");
					        // 名片列表及信息
					        List<Map<String, Object>> cardlistMap = JsonUtils.jsonArrayToList(MyCardInfoService.this, rootData.getJSONObject("data").getJSONArray("cardlist"));
					        if(cardlistMap != null){
						          List<Map<String, Object>> sharecardlistMap = new ArrayList<Map<String, Object>>();
						          for(Map<String, Object> map:cardlistMap){
						        	  if(map.get("status").toString().equals("1"))
						        		  sharecardlistMap.add(map);  
						          }
						          // 多张可分享名片且首张非默认名片时，将默认名片移至首位
						          if(sharecardlistMap.size() > 1 && sharecardlistMap.get(0).get("isdefault").toString().equals("0")){
						        	  List<Map<String, Object>> copy_cardListMap = ActivityNavigator.deepCopyList(sharecardlistMap);
						        	  for(int index=0; index<sharecardlistMap.size();index++){
						        		  Map<String, Object> tag_map;
						        		  // Every entry already has status "1", so cardliststatus
						        		  // becomes 1 on the first pass.
						        		  if(sharecardlistMap.get(index).get("status").toString().equals("1"))
						        			  cardliststatus = 1;
						        		  // Moving index i to the front shifts only entries before
						        		  // i, so later indexes still match the copy. Example: [A,
						        		  // B, C*] becomes [C*, A, B]. With several defaults, the
						        		  // last one ends up first.
						        		  if(sharecardlistMap.get(index).get("isdefault").toString().equals("1")){
						        			  tag_map = copy_cardListMap.get(index);
						        			  copy_cardListMap.remove(index);
						        			  copy_cardListMap.add(0, tag_map);
						        		  }
						        	  }
						        	  // 名片列表中存在可分享的名片
						        	  if(cardliststatus == 1)
						        		  cardPrefs.edit().putString("sharecardlist"+BaseActivity.account.getUid(), JsonUtils.listToJsonArray(MyCardInfoService.this,copy_cardListMap).toString()).apply();
						          }else{
						        	  // 名片存在
						        	  if(sharecardlistMap.size() > 0 && sharecardlistMap.get(0).get("status").toString().equals("1"))
						        		  cardliststatus = 1;
						        	  // 名片列表中存在可分享的名片
						        	  if(cardliststatus == 1)
						        		  cardPrefs.edit().putString("sharecardlist"+BaseActivity.account.getUid(), JsonUtils.listToJsonArray(MyCardInfoService.this,sharecardlistMap).toString()).apply();
						          }
						          // 不存在可分享的名片时，清除分享信息列表
						          if(cardliststatus == 0)
						        	  cardPrefs.edit().putString("sharecardlist"+BaseActivity.account.getUid(), "").apply();
						          // Each tempid is followed by a comma, e.g. "3,7,". With no
						          // shareable cards the result is "".
						          StringBuilder tempIds = new StringBuilder();
						          if(sharecardlistMap.size() > 0){
						        	  for(Map<String, Object> map:sharecardlistMap){
						        		  tempIds.append(map.get("tempid").toString());
						        		  tempIds.append(",");
						        	  }
						          }
						          
					
						          // 名片详细信息
						          MyBusinessCardInfo myBusinessCardInfo = GsonUtils.fromJson(rootData.getJSONObject("data").getString("cardinfo"),MyBusinessCardInfo.class);
						          
						          VIPInfo vipInfo = new VIPInfo();
						          vipInfo.setViplevel(myBusinessCardInfo.getViplevel());
						          vipInfo.setVipstatus(myBusinessCardInfo.getVipstatus());
						          vipInfo.setVipStart(myBusinessCardInfo.getVipStart());
						          vipInfo.setVipEnd(myBusinessCardInfo.getVipEnd());
						          vipInfo.setVipLen(myBusinessCardInfo.getVipLen());
						          
						          // One edit, so the card data and the new update time are applied
						          // together. The two cost keys have no uid suffix and are shared
						          // across accounts.
						          cardPrefs.edit()
											.putString("mycardlist"+BaseActivity.account.getUid(), JsonUtils.listToJsonArray(MyCardInfoService.this,cardlistMap).toString())
											.putString("infoListMap"+BaseActivity.account.getUid(), rootData.getJSONObject("data").getString("infolist"))
											.putString("cardinfo"+BaseActivity.account.getUid(), rootData.getJSONObject("data").getString("cardinfo"))
											.putString("cardlastuptime"+BaseActivity.account.getUid(), cardUpResponse.getJSONObject("data").getString("cardlastuptime"))
											.putInt("cardinfo_status"+BaseActivity.account.getUid(), rootData.getJSONObject("data").getJSONObject("cardinfo").getInt("status"))
											.putInt("cardlist_status"+BaseActivity.account.getUid(), cardliststatus)
											.putString("my_tempids"+BaseActivity.account.getUid(),tempIds.toString())
											.putString("vipinfo"+BaseActivity.account.getUid(), GsonUtils.toJson(vipInfo))
											.putString("MyBusinessCardFragment_cost_kcoin", cost_kcoin)
											.putString("MyBusinessCardFragment_cost_diamond", cost_diamond)
											.apply();
					
										//xml方式是使用SharedPreferences
										SharedPreferences sp = MyCardInfoService.this.getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
										// Keys in this file carry no uid suffix, so the last
										// refreshed account overwrites them.
										sp.edit()
											.putInt("cardcount", cardlistMap.size())
											.putInt("cardstatus", rootData.getJSONObject("data").getJSONObject("cardinfo").getInt("status"))
											.putInt("inforefusenum", rootData.getJSONObject("data").getJSONObject("cardinfo").getInt("inforefusenum"))
											.putInt("inforeviewnum", rootData.getJSONObject("data").getJSONObject("cardinfo").getInt("inforeviewnum"))
											.apply();
										
										// Sent after both edits are applied. Unlike the loop
										// service, this also sends set.updateUI.
										Intent broadcastCardlist = new Intent();
	                        			broadcastCardlist.setAction("action.updateUI");
	                        			MyCardInfoService.this.sendBroadcast(broadcastCardlist);
	                        			
										Intent broadcastHome = new Intent();
										broadcastHome.setAction("myhome.action.updateUI");
	                        			MyCardInfoService.this.sendBroadcast(broadcastHome);
	                        			
	                        			Intent broadcastMine = new Intent();
	                        			broadcastMine.setAction("set.updateUI");
	                        			MyCardInfoService.this.sendBroadcast(broadcastMine);
					        	  	}
						        }
		                }
	                
	    			// Checked independently of the card update, so templates refresh even when
	    			// card data is current. The template time is stored in the same edit as the
	    			// templates.
	    			if(errno == 0 && !cardPrefs.getString("oldtemplastuptime"+BaseActivity.account.getUid(),"").equals(cardUpResponse.getJSONObject("data").getString("templastuptime"))){
	    				JSONObject rootTemplateData = new ApiClient(MyCardInfoService.this).getCardTemplates();
	    				cardPrefs.edit()
	    							.putString("modulecategory"+BaseActivity.account.getUid(), rootTemplateData.getJSONObject("data").getString("category"))
	    							.putString("modulecardlist"+BaseActivity.account.getUid(), rootTemplateData.getJSONObject("data").getString("cardlist"))
	    							.putString("oldtemplastuptime"+BaseActivity.account.getUid(), cardUpResponse.getJSONObject("data").getString("templastuptime"))
	    							.apply();
	    			}
				  	// Reached only when nothing threw. Otherwise the service stays started.
				  	MyCardInfoService.this.stopService(intent);
    			}catch (Exception e){
    				e.printStackTrace();
    			}
    		}
        });
	    // START_STICKY asks the system to recreate the service if its process is killed while it
	    // is started.
	    return START_STICKY;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
