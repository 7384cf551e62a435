package com.zenvivik.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.MyBusinessCardInfo;
import com.zenvivik.android.bean.VIPInfo;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.GsonUtils;

import rx.Observer;
import rx.Scheduler;
import rx.functions.Action0;
import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Refreshes the per-account card cache from the server on each callback, and broadcasts UI updates
 * when the server's card update time differs from the stored one.
 */
public class LoopService extends Service{
	private SharedPreferences cardPrefs;
	private Subscription subscription;
	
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
		// The subscription is built once per service instance. Later start commands reuse it
		// rather than adding another.
		if (subscription == null){
			subscription = rx.Observable.interval(0L, 60L, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
	            @Override
	            public void onCompleted() {
	            }
	
	            @Override
	            public void onError(Throwable e) {
	            }
	
	            @Override
	            public void onNext(Long value) {
	    			// Fetched on every callback, so the field is set before the work below reads
	    			// it.
	    			cardPrefs = LoopService.this.getSharedPreferences("card",MODE_PRIVATE);
	            	try{
		            	final Scheduler.Worker worker = Schedulers.io().createWorker();
		            	worker.schedule(new Action0() {
				    		@Override
				    		public void call() {
				    			try{
				    				JSONObject cardUpResponse = new ApiClient(LoopService.this).getLastUpdateTime();
		                            int errno = cardUpResponse.getInt("errno");
		                            // Every key is suffixed with the current account's uid, so
		                            // each account keeps its own cache. The stored update time is
		                            // written only in the final edit, so a failure part way leaves
		                            // the old time and the next callback fetches again.
		                            if (errno == 0 && !cardPrefs.getString("cardlastuptime"+BaseActivity.account.getUid(),"").equals(cardUpResponse.getJSONObject("data").getString("cardlastuptime"))) {
		        				    	JSONObject rootData = new ApiClient(LoopService.this).getMyCardList();
		        				        String cost_kcoin = rootData.getJSONObject("data").getJSONObject("costlist").getString("cost_kcoin");
		        				        String cost_diamond = rootData.getJSONObject("data").getJSONObject("costlist").getString("cost_diamond");
		        				        // 名片列表及信息
		        				        List<Map<String, Object>> cardlistMap = JsonUtils.jsonArrayToList(LoopService.this, rootData.getJSONObject("data").getJSONArray("cardlist"));
		        				        // Only cards with status "1" go into the share list.
		        				        if(cardlistMap != null){
		        					          List<Map<String, Object>> sharecardlistMap = new ArrayList<Map<String, Object>>();
		        					          for(Map<String, Object> map:cardlistMap){
		        					        	  if(map.get("status").toString().equals("1"))
		        					        		  sharecardlistMap.add(map);  
		        					          }
		        					          boolean sharelistStatus = false;
		        					          // 多张可分享名片且首张非默认名片时，将默认名片移至首位
		        					          if(sharecardlistMap.size() > 1 && sharecardlistMap.get(0).get("isdefault").toString().equals("0")){
		        					        	  List<Map<String, Object>> copy_cardListMap = ActivityNavigator.deepCopyList(sharecardlistMap);
		        					        	  for(int index=0; index<sharecardlistMap.size();index++){
		        					        		  Map<String, Object> tag_map;
		        					        		  // Every entry here already has status "1", so
		        					        		  // sharelistStatus is set on the first pass.
		        					        		  if(sharecardlistMap.get(index).get("status").toString().equals("1"))
		        					        			  sharelistStatus = true;
		        					        		  // Moving index i to the front shifts only entries
		        					        		  // before i, so later indexes still point at the same
		        					        		  // cards in the copy. Example: [A, B, C*] becomes
		        					        		  // [C*, A, B]. With several defaults, the last one
		        					        		  // ends up first.
		        					        		  if(sharecardlistMap.get(index).get("isdefault").toString().equals("1")){
		        					        			  tag_map = copy_cardListMap.get(index);
		        					        			  copy_cardListMap.remove(index);
		        					        			  copy_cardListMap.add(0, tag_map);
		        					        		  }
		        					        	  }
		        					        	  // 名片列表中存在可分享的名片
		        					        	  if(sharelistStatus)
		        					        		  cardPrefs.edit().putString("sharecardlist"+BaseActivity.account.getUid(), JsonUtils.listToJsonArray(LoopService.this,copy_cardListMap).toString()).apply();
		        					          }else{
		        					        	  // 名片存在
		        					        	  if(sharecardlistMap.size() > 0 && sharecardlistMap.get(0).get("status").toString().equals("1"))
		        					        		  sharelistStatus = true;
		        					        	  // 名片列表中存在可分享的名片
		        					        	  if(sharelistStatus)
		        					        		  cardPrefs.edit().putString("sharecardlist"+BaseActivity.account.getUid(), JsonUtils.listToJsonArray(LoopService.this,sharecardlistMap).toString()).apply();
		        					          }
		        					          // 不存在可分享的名片时，清除分享信息列表
		        					          if(!sharelistStatus)
		        					        	  cardPrefs.edit().putString("sharecardlist"+BaseActivity.account.getUid(), "").apply();
		        					          // Each tempid is followed by a comma, e.g. "3,7,".
		        					          // With no shareable cards the result is "".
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
		        					          
		        								// One edit, so the card data and the new update time
		        								// are applied together. The two cost keys carry no
		        								// uid suffix and are shared by all accounts.
		        								cardPrefs.edit()
		        									.putString("mycardlist"+BaseActivity.account.getUid(), JsonUtils.listToJsonArray(LoopService.this,cardlistMap).toString())
		        									.putString("infoListMap"+BaseActivity.account.getUid(), rootData.getJSONObject("data").getString("infolist"))
		        									.putString("cardinfo"+BaseActivity.account.getUid(), rootData.getJSONObject("data").getString("cardinfo"))
		        									.putString("cardlastuptime"+BaseActivity.account.getUid(), cardUpResponse.getJSONObject("data").getString("cardlastuptime"))
		        									.putString("cardlastuptime"+BaseActivity.account.getUid(), cardUpResponse.getJSONObject("data").getString("cardlastuptime"))
		        									.putInt("cardinfo_status"+BaseActivity.account.getUid(), rootData.getJSONObject("data").getJSONObject("cardinfo").getInt("status"))
		        									.putInt("cardlist_status"+BaseActivity.account.getUid(), sharelistStatus==true?1:0)
		        									.putString("my_tempids"+BaseActivity.account.getUid(),tempIds.toString())
		        									.putString("vipinfo"+BaseActivity.account.getUid(), GsonUtils.toJson(vipInfo))
		        									.putString("MyBusinessCardFragment_cost_kcoin", cost_kcoin)
		        									.putString("MyBusinessCardFragment_cost_diamond", cost_diamond)
		        									.apply();
		
		        								//xml方式是使用SharedPreferences
		        								SharedPreferences sp = LoopService.this.getSharedPreferences("zenvivik", Context.MODE_PRIVATE);
		        								// Keys in this file carry no uid suffix, so the most
		        								// recently refreshed account overwrites them.
		        								sp.edit()
		        									.putInt("cardcount", cardlistMap.size())
		        									.putInt("cardstatus", rootData.getJSONObject("data").getJSONObject("cardinfo").getInt("status"))
		        									.putInt("inforefusenum", rootData.getJSONObject("data").getJSONObject("cardinfo").getInt("inforefusenum"))
		        									.putInt("inforeviewnum", rootData.getJSONObject("data").getJSONObject("cardinfo").getInt("inforeviewnum"))
		        									.apply();
		        								
		        								// Sent after both edits; apply updates the in-memory
		        								// values at once, so receivers reading the prefs see
		        								// the new data.
		        								Intent broadcastCardlist = new Intent();
		                            			broadcastCardlist.setAction("action.updateUI");
		                            			LoopService.this.sendBroadcast(broadcastCardlist);
		                            			
		        								Intent broadcastHome = new Intent();
		        								broadcastHome.setAction("myhome.action.updateUI");
		                            			LoopService.this.sendBroadcast(broadcastHome);
		                            			
		                            			Intent broadcastVip = new Intent();
		                            			broadcastVip.setAction("vipexpires");
		        								LoopService.this.sendBroadcast(broadcastVip);
		        								
		        								// Reached only after a successful refresh. On any
		        								// exception the service keeps running and the next
		        								// callback tries again.
		        								LoopService.this.stopService(new Intent(LoopService.this, LoopService.class));
		        								
		        								if (subscription != null){
		        									subscription.unsubscribe();
		        								}
		        				          }
		                            }
				    			}catch (Exception e){
				    				e.printStackTrace();
				    			}
				    			// The worker holds a pooled io thread until it is released.
				    			worker.unsubscribe();
				    		}
		                });
	                } catch (Exception e) {
                        // Both Exception and Error are caught, so nothing thrown here escapes the
                        // callback.
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
			    }
		    });
		}
	    // START_STICKY asks the system to recreate the service after it is killed. The null check
	    // above then builds a fresh subscription.
	    return START_STICKY;
	}

    @Override
	public void onDestroy() {
		if (subscription != null) {
			subscription.unsubscribe();
		}
		super.onDestroy();
	}
}
