/*
 * Lets a team member compose or edit a team milestone record: a message, a date and photos shown
 * in a three-column grid. photoList holds image URLs plus a trailing "add" marker that renders as
 * the add tile; the marker is removed once the list holds more than nine entries, so no more can
 * be picked, and it comes back when a photo is removed. A photo picked from the gallery or camera
 * is width-limited, uploaded at once, and its returned thumbnail URL inserted before the marker,
 * with grid height and send button following each change. Sending posts the message, the
 * comma-joined URLs and the chosen date, as an update when requestParams has objecttype "16",
 * otherwise as a new record.
 */
package com.zenvivik.android.team.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.SelectDateDialog;
import com.zenvivik.android.dialog.UpDownDialog;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Observer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMemorabiliaFragment extends BaseSendFragment implements View.OnClickListener, TextCallback, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    /**
     * Own reference to the activity, set in setupContent; the base class keeps a separate one
     * through setTeam.
     */
    private TeamBase team;
    private RecyclerView photoGrid;
    private PhotoAdapter adapter;
    /**
     * Image URLs in grid order; when the marker is present it is the last entry, and adapter
     * positions index straight into this list.
     */
    private List<String> photoList = new ArrayList<>();
    private UpDownDialog photoDialog;
    /**
     * Pixel size of 100 dp on this device, used as the height of one grid row.
     */
    private int itemSize;
    private RelativeLayout dateLayout;
    private TextView dateText;
    private SelectDateDialog dateDialog;
    private String sendTime;
    private Uri imageUri;
    private boolean isEditing = false;
    /**
     * Kept on the fragment instance across view rebuilds, so the existing images are fetched and
     * prepended only once.
     */
    private boolean existingImagesLoaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_send_team_memorabilia;
    }

    @Override
    protected void setupContent(View view, Bundle savedInstanceState) {
        team = (TeamBase) getActivity();
        setTeam(team);
        photoGrid = (RecyclerView) view.findViewById(R.id.grid);
        dateText = (TextView) view.findViewById(R.id.dateline);
        dateLayout = (RelativeLayout) view.findViewById(R.id.select_date);
        itemSize = ActivityNavigator.dpToPx(team, 100.0F);
        // Runs before the marker is added, so an empty list gives one row; updateGridHeight also
        // refreshes the send button.
        updateGridHeight();
        adapter = new PhotoAdapter();
        // The list outlives a rebuilt view on the same instance, so the marker is added only when
        // the list is empty and never twice.
        if(photoList.size()==0) {
            photoList.add("add");
        }
        Map<String, String> requestParams = team.requestParams;
        // objecttype "16" marks editing an existing record: the date comes from sendtime in
        // requestParams instead of today, and the stored message and images are loaded once.
        if (requestParams.containsKey("objecttype") && requestParams.get("objecttype").equals("16")) {
            isEditing = true;
            if (!existingImagesLoaded) {
                loadExistingImages();
            } else {
                initPhotoGrid();
            }
            sendTime = requestParams.get("sendtime");
            dateText.setText(sendTime);
        } else {
            initPhotoGrid();
            showDate(System.currentTimeMillis());
        }
        titleText.setText("编辑团队大事记");
    }

    private void initPhotoGrid() {
        // Three columns, matching the row math in updateGridHeight.
        photoGrid.setLayoutManager(new GridLayoutManager(team, 3));
        photoGrid.setItemAnimator(new DefaultItemAnimator());
        photoGrid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void loadExistingImages() {
        // The imglist JSON in requestParams is parsed off the main thread; each element's thumbimg
        // becomes one URL, in array order.
        if (isEditing) {
            subscription = rx.Observable.fromCallable(new Callable<List<String>>() {
                @Override
                public List<String> call() throws JSONException {
                    return fetchThumbUrls();
                }

                public List<String> fetchThumbUrls() throws JSONException {
                    List<String> thumbUrls = new ArrayList<>();
                    JSONArray imgList = new JSONArray(team.requestParams.get("imglist"));
                    for (int i = 0; i < imgList.length(); i++) {
                        String picUrl = imgList.getJSONObject(i).getString("thumbimg");
                        thumbUrls.add(picUrl);
                    }
                    return thumbUrls;
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<String>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // On a parse failure the grid is still shown, without the existing images, and
                    // the message is not prefilled.
                    initPhotoGrid();
                }

                @Override
                public void onNext(List<String> strings) {
                    // Existing images go in front of the marker. Example: five thumbnails plus the
                    // marker make six entries and the marker stays; nine make ten and the marker
                    // is removed.
                    photoList.addAll(0, strings);
                    existingImagesLoaded = true;
                    if (photoList.size() > 9) {
                        photoList.remove("add");
                    }
                    initPhotoGrid();
                    // Setting the text fires the base text watcher, so messageText and the send
                    // button update; the cursor is then placed at the end.
                    messageEdit.setText(team.requestParams.get("message"));
                    messageEdit.setSelection(team.requestParams.get("message").length());
                    updateGridHeight();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built once, with starttime and the sendtime held in requestParams
                // at that moment; the picked day comes back through onResult.
                if (dateDialog == null) {
                    dateDialog = new SelectDateDialog(team, SendMemorabiliaFragment.this, team.requestParams.get("starttime"), team.requestParams.get("sendtime"));
                }
                dateDialog.show();
            }
        });
    }

    private void showDate(long millis) {
        // Formats the millis as a yyyy-MM-dd day in the device's default time zone.
        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
        sendTime = DateFormat.format(new Date(millis));
        dateText.setText(sendTime);
    }

    private void updateGridHeight() {
        // Rows for a three-column grid, capped at three: up to 3 entries take one row, 4 to 6 take
        // two, more take three. Example: 5 entries give itemSize * 2.
        if (photoList.size() < 4) {
            photoGrid.getLayoutParams().height = itemSize;
        } else if (photoList.size() < 7) {
            photoGrid.getLayoutParams().height = itemSize * 2;
        } else {
            photoGrid.getLayoutParams().height = itemSize * 3;
        }
        photoGrid.requestLayout();
        // The list size feeds the send button state, so it is rechecked on every size change.
        updateSendButton();
    }

    @Override
    protected void finishEditing() {
        if (team != null) {
            team.popFragment();
        }
    }

    @Override
    protected JSONObject buildRequestJson() {
        // The marker must not reach the server; it stays in the list the grid shows, which this
        // worker thread leaves alone. Each photo is followed by a comma, so ["u1","u2"] becomes
        // "u1,u2,".
        String images = "";
        for (String photo : photoList) {
            if (!photo.equals("add")) {
                images += photo + ",";
            }
        }
        // Editing updates the record by objectid; otherwise a new record is created under teamid,
        // both with the same message, image string and date.
        JSONObject object = (isEditing) ? new ApiClient(team).updateRecord(team.requestParams.get("objectid"), messageText, images, sendTime)
                : new ApiClient(team).addRecord(team.requestParams.get("teamid"), messageText, images, sendTime);
        // Written back into requestParams after the call returns, whatever its errno; the date
        // dialog reads sendtime from there when first built.
        team.requestParams.put("sendtime", sendTime);
        return object;
    }

    @Override
    protected void updateSendButton() {
        // Only transitions recolor the button. A size of 1 means only the marker is left, so an
        // empty message with no photos turns it grey and clears hasContent; any text or photo
        // turns it blue and sets it.
        if (hasContent && messageText.length() == 0 && photoList.size() == 1) {
            sendText.setTextColor(android.support.v4.content.ContextCompat.getColor(team, R.color.changgray));
            hasContent = false;
        } else if (!hasContent && (messageText.length() > 0 || photoList.size() > 1)) {
            sendText.setTextColor(android.support.v4.content.ContextCompat.getColor(team, R.color.newblue));
            hasContent = true;
        }
    }

    @Override
    public void onResult(String result) {
        // Receives the day picked in the date dialog and stores it in sendTime as given, without
        // reformatting.
        sendTime = result;
        dateText.setText(sendTime);
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PhotoViewHolder) holder, position);
        }

        public PhotoViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_send_team_memorabilia_item, parent, false);
            return new PhotoViewHolder(view);
        }

        public void bindItem(PhotoViewHolder holder, final int position) {
            // The add tile is drawn only for a last entry equal to the marker; every other entry
            // is an image URL loaded into the cell with a visible remove button.
            if (position == photoList.size() - 1 && photoList.get(position).equals("add")) {
                holder.photoView.setImageResource(R.drawable.send_team_memorabilia_item_add);
                holder.removeView.setVisibility(View.GONE);
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the one captured at bind time, so the picker opens only if
                        // this cell is still the last.
                        if (position == photoList.size() - 1) {
                            showPhotoPicker();
                        }
                    }
                });
            } else {
                ImageLoader2.loadImage(photoList.get(position), holder.photoView, team);
                holder.removeView.setVisibility(View.VISIBLE);
                holder.removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes by the captured position; the range change rebinds later cells
                        // so their click handlers capture fresh positions.
                        photoList.remove(position);
                        SendMemorabiliaFragment.PhotoAdapter.this.notifyItemRemoved(position);
                        SendMemorabiliaFragment.PhotoAdapter.this.notifyItemRangeChanged(position, SendMemorabiliaFragment.PhotoAdapter.this.getItemCount());
                        // Nine photos with no marker become eight after a removal; the marker is
                        // then appended at index 8 so picking is possible again.
                        if (photoList.size() == 8 && !photoList.get(7).equals("add")) {
                            photoList.add("add");
                            SendMemorabiliaFragment.PhotoAdapter.this.notifyItemInserted(8);
                            SendMemorabiliaFragment.PhotoAdapter.this.notifyItemRangeChanged(7, Integer.valueOf(SendMemorabiliaFragment.PhotoAdapter.this.getItemCount()));
                        }
                        // Height and send button are refreshed 500 ms later, posted through the
                        // grid to the main thread.
                        photoGrid.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (photoGrid != null) {
                                    updateGridHeight();
                                }
                            }
                        }, 500L);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return photoList.size();
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;
            ImageView removeView;
            View spacingView;

            public PhotoViewHolder(View container) {
                super(container);
                photoView = (ImageView) container.findViewById(R.id.img);
                removeView = (ImageView) container.findViewById(R.id.remove);
                spacingView = container.findViewById(R.id.spacing);
            }
        }
    }

    private void showPhotoPicker() {
        if (photoDialog == null) {
            photoDialog = new UpDownDialog(team, new UpDownDialog.ItemClickListener() {
                @Override
                public void onItemClick(View v) {
                    switch (v.getId()) {
                        case R.id.up:
                            // "up" opens a document picker for any image type with request code 1,
                            // "down" opens the camera with request code 2; onActivityResult tells
                            // them apart by these codes.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            SendMemorabiliaFragment.this.startActivityForResult(intent, 1);
                            break;
                        case R.id.down:
                            //调用系统相机
                            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            SendMemorabiliaFragment.this.startActivityForResult(intentCamera, 2);
                            break;
                    }
                    photoDialog.dismiss();
                }
            });
        }
        photoDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    try {
                        team.showLoading(getString(R.string.uploading_photos));
                        imageUri = data.getData();
                        String imagePath;
                        // From Android M on, reading the file needs the runtime storage
                        // permission; getImagePath requests it when missing and returns an empty
                        // path, which stops here, and onPermissionsGranted later resumes with the
                        // saved imageUri.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            imagePath = getImagePath(imageUri);
                        } else {
                            imagePath = FileUtils.getPathFromUri(team, imageUri);
                        }
                        if (imagePath == null || imagePath.equals("")) {
                            team.hideLoading();
                            return;
                        }
                        // The path only confirms the file can be resolved; the bitmap itself is
                        // loaded from the Uri by Glide, width-limited, then uploaded.
                        Glide.with(team).load(imageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                Bitmap bitmap = BitmapUtil.limitWidth(resource);
                                uploadImage(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        team.hideLoading();
                        e.printStackTrace();
                    } catch (Error error) {
                        CustomDialogToast.makeCustomToast(team, "图片太大", 0, Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                }
                break;
            case 2:
                if (data != null) {
                    try {
                        team.showLoading(getString(R.string.uploading_photos));
                        // Without an output Uri the camera returns a small thumbnail bitmap in the
                        // "data" extra, which is uploaded directly.
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        uploadImage(BitmapUtil.limitWidth(bitmap));
                    } catch (Exception e) {
                        team.hideLoading();
                        e.printStackTrace();
                    }

                }
                break;
        }
    }

    private void uploadImage(final Bitmap bitmap) {
        // The bitmap is Base64-encoded and uploaded under teamid on an IO thread; the loading
        // overlay stays up until the reply or error.
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return buildUploadJson();
            }

            public JSONObject buildUploadJson() {
                return new ApiClient(team).uploadRecordImg(team.requestParams.get("teamid"), BitmapUtil.encodeBase64(bitmap));
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                team.hideLoading();
                team.showDefaultNetworkError();
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                team.hideLoading();
                try {
                    int errno = jsonObject.getInt("errno");
                    if (errno == 0) {
                        String url = jsonObject.getJSONObject("data").getString("thumbimg_small");
                        // The new thumbnail goes just before the last entry, the marker. Example:
                        // [a, b, add] becomes [a, b, url, add]; with nine photos the list has ten
                        // entries and the marker is removed.
                        photoList.add(photoList.size() - 1, url);
                        adapter.notifyDataSetChanged();
                        if (photoList.size() > 9) {
                            photoList.remove("add");
                        }
                        updateGridHeight();
                    } else {
                        team.showToast(jsonObject.getString("errstr"));
                    }
                } catch (Exception e) {
                    team.showDefaultNetworkError();
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied for the requested code.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1:
                // Code 1 is the storage request from getImagePath; the gallery flow resumes with
                // the Uri saved in onActivityResult.
                String imagePath = FileUtils.getPathFromUri(team, imageUri);
                if (imagePath == null || imagePath.equals("")) {
                    return;
                }
                team.showLoading(getString(R.string.uploading_photos));
                Glide.with(team).load(imageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                        uploadImage(BitmapUtil.limitWidth(resource));
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    private String getImagePath(Uri imageUri) {
        String result = "";
        // Returns the resolved path when storage access is granted; otherwise starts the
        // permission request with code 1 and returns an empty string at once.
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(team, "android.permission.READ_EXTERNAL_STORAGE")) {
            result = FileUtils.getPathFromUri(team, imageUri);
        } else {
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, getString(R.string.get_permission), 1, "android.permission.READ_EXTERNAL_STORAGE");
            return result;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed and dropped before super.onDestroy, which also unsubscribes the
        // last request.
        if (photoDialog != null && photoDialog.isShowing()) {
            photoDialog.dismiss();
            photoDialog = null;
        }
        if (dateDialog != null && dateDialog.isShowing()) {
            dateDialog.dismiss();
            dateDialog = null;
        }
        super.onDestroy();
    }
}
