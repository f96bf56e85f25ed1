/*
 * Binds InstagramUser rows showing name, full name, a rounded picture and one follow or unfollow
 * button, and runs the request when a button is tapped. A tap hides both buttons and shows the
 * spinner. takeAction then posts the current user's id and access token, plus session values from
 * TaskExecutorService, through a BaseNetworkApi whose onPostExecute handles the reply. The reply
 * either reports an error, lacks a task, or carries a TaskRequest that is queued with retry. On
 * success the opposite button appears and the hosting BaseListActivity is asked, through
 * ToggleFollowBtn, to flip that position's state; every failure path hides the spinner and
 * restores the tapped button.
 */
package com.galvitec.followers.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvitec.followers.BaseListActivity;
import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Helpers.JsonUtils;
import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.MessagesHelper;
import com.galvitec.followers.Helpers.RoundedTransformation;
import com.galvitec.followers.Helpers.UserService;
import com.galvitec.followers.Network.BaseNetworkApi;
import com.galvitec.followers.R;
import com.galvitec.followers.Tasks.ExtraData;
import com.galvitec.followers.Tasks.OnTaskFinish;
import com.galvitec.followers.Tasks.TaskExecutorService;
import com.galvitec.followers.Tasks.TaskRequest;
import com.galvitec.followers.Tasks.TaskResponse;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseListAdapter extends ArrayAdapter<InstagramUser> {
    Context context;
    int resource;
    ArrayList<InstagramUser> instagramUsers;

    /**
     * View type ids returned by getItemViewType: position 0 gets FIRST_CELL and all other
     * positions get DEFAULT_CELL.
     */
    private static final int FIRST_CELL = 0;
    private static final int DEFAULT_CELL = 1;
    public BaseListAdapter(Context context, int resource, ArrayList<InstagramUser> objects) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;
        this.instagramUsers = objects;

    }



    /**
     * Sends one follow or unfollow request, where method is the path such as
     * "followings/follow/123". The result arrives in networkApi's onPostExecute override. If
     * TaskExecutorService.get returns null, nothing is executed and that callback never runs.
     */
    private void takeAction(BaseNetworkApi networkApi, String method) {
        User currentUser = UserService.getCurrentUser();
        String id = currentUser.getId();
        String accessToken = currentUser.getAccessToken();

        Map<String, String> taskMap = new HashMap<>();
        Map<String, String> body = new HashMap<>();

        TaskExecutorService taskExecutorService = TaskExecutorService.get(context);

        if (taskExecutorService == null) {
            return;
        }

        // The session values go into taskMap's body entry as ExtraData JSON, while the user's id
        // and token go into the separate body map passed to execute.
        ExtraData extraData = new ExtraData();
        extraData.getExtraData().put("uid", taskExecutorService.getUid());
        extraData.getExtraData().put("csrftoken", taskExecutorService.getCsrftoken());

        taskMap.put("method", "POST");
        taskMap.put("responseRootKey", "result");
        taskMap.put("path", method);
        taskMap.put("body", JsonUtils.toJsonString(extraData));
        body.put("instagram_id", id);
        body.put("access_token", accessToken);

        networkApi.execute(taskMap, body);

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every view below is reset on each bind instead of assuming a fresh
        // layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null, true);
        }

        final InstagramUser user = getItem(position);
        TextView nameTv = convertView.findViewById(R.id.grid_item_label);
        nameTv.setText(user.getUserName());
        TextView fullNameTv = convertView.findViewById(R.id.fullnameTextView);
        fullNameTv.setText(user.getFullName().trim());


        ImageView profilePicture = convertView.findViewById(R.id.grid_item_image);
        Picasso.get().load(user.getProfilePicture()).transform(new RoundedTransformation(150, 0)).into(profilePicture);
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a BaseListActivity host can open the profile; with any other context the
                // tap does nothing.
                if(context instanceof BaseListActivity) {
                    ((BaseListActivity)context).goToInstagram(user);
                }
            }
        });

        final Button followBtn = convertView.findViewById(R.id.followBtn);
        final Button unFollowBtn = convertView.findViewById(R.id.unfollowBtn);
        final ProgressBar spinner = convertView.findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);


        // Exactly one button is visible, matching isFollowing(). Both are set, and the spinner
        // hidden, because the row may be recycled.
        if (user.isFollowing()) {
            followBtn.setVisibility(View.GONE);
            unFollowBtn.setVisibility(View.VISIBLE);

        } else {
            followBtn.setVisibility(View.VISIBLE);
            unFollowBtn.setVisibility(View.GONE);
        }

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an account no request is sent and the buttons stay as they were.
                if(!UserService.isAccountExists()) {
                    MessagesHelper.showAccountNoLogin(context);
                    return;
                }
                // INVISIBLE, unlike GONE, keeps both buttons' space in the layout while the
                // spinner shows.
                followBtn.setVisibility(View.INVISIBLE);
                unFollowBtn.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);
                Log.d("async-follow", "invoking");
                BaseNetworkApi networkApi = new BaseNetworkApi() {
                    @Override
                    protected void onPostExecute(JSONObject taskRequest) {
                        // A null result means the request itself failed, not that the server
                        // refused. The follow button comes back.
                        if (taskRequest == null) {
                            Log.d("ERROR", "error on follow action");
                            spinner.setVisibility(View.INVISIBLE);
                            followBtn.setVisibility(View.VISIBLE);
                            MessagesHelper.ShowConnactionError(context);
                        } else {
                            try {
                                // An error reply must also carry an integer ErrorCode, or getInt
                                // throws and the catch below restores the button. Only 403 is
                                // passed to the host's OnApiFinish as a failure with request code
                                // 9004; every error reply then brings back the follow button.
                                if(taskRequest.has("ErrorMessage")){
                                    int  errorCode = taskRequest.getInt("ErrorCode");
                                    if(errorCode == HttpURLConnection.HTTP_FORBIDDEN){
                                        ((BaseListActivity)context).OnApiFinish(9004, false, taskRequest);
                                    }
                                    spinner.setVisibility(View.INVISIBLE);
                                    followBtn.setVisibility(View.VISIBLE);
                                    return;
                                }
                                
                                // A reply with neither an error nor a task is treated as a failure
                                // and reported with the failed message.
                                if(!taskRequest.has("task")){
                                    spinner.setVisibility(View.INVISIBLE);
                                    followBtn.setVisibility(View.VISIBLE);
                                    MessagesHelper.showMessage(context, context.getString(R.string.failed));
                                    return;
                                }

                                // The task arrives as a JSON string inside the reply and is turned
                                // into a TaskRequest. Both callbacks are set before it is queued,
                                // so they are in place whenever it finishes.
                                TaskRequest task = JsonUtils.fromJsonString(TaskRequest.class, taskRequest.getString("task"));
                                task.setOnTaskSucceeded(new OnTaskFinish() {
                                    @Override
                                    public void run(TaskResponse taskResponse) {
                                        spinner.setVisibility(View.INVISIBLE);
                                        unFollowBtn.setVisibility(View.VISIBLE);
                                        // The row's own views are updated directly here, and
                                        // ToggleFollowBtn then lets the host record that this
                                        // position is now followed.
                                        ToggleFollowBtn(position, true);
                                    }
                                });
                                
                                task.setOnTaskFailed(new OnTaskFinish() {
                                    @Override
                                    public void run(TaskResponse taskResponse) {
                                        spinner.setVisibility(View.INVISIBLE);
                                        followBtn.setVisibility(View.VISIBLE);
                                        MessagesHelper.showMessage(context, context.getString(R.string.failed));
                                    }
                                });
                                // The outcome of the queued task comes back only through the two
                                // callbacks set above.
                                TaskExecutorService.addTasksWithRetry(context, task);

                            }catch (Exception ex){
                               // Any exception while reading or queuing the reply, such as a
                               // missing ErrorCode or task string, ends here. The follow button
                               // returns without a message.
                               GalvitecLogger.exception(ex);
                               spinner.setVisibility(View.INVISIBLE);
                               followBtn.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                };
                takeAction(networkApi, "followings/follow/" + user.getId());
            }
        });
        // Mirrors the follow handler. It posts "followings/unfollow/" plus the user id, passes a
        // 403 on with request code 9005, and on success shows the follow button and calls
        // ToggleFollowBtn with false.
        unFollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!UserService.isAccountExists()) {
                    MessagesHelper.showAccountNoLogin(context);
                    return;
                }
                unFollowBtn.setVisibility(View.INVISIBLE);
                followBtn.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);
                Log.d("async-unfollow", "invoking");
                BaseNetworkApi networkApi = new BaseNetworkApi() {
                    @Override
                    protected void onPostExecute(JSONObject taskRequest) {
                        // As with follow, a null result means the request failed and the unfollow
                        // button comes back.
                        if (taskRequest == null) {
                            Log.d("ERROR", "error on follow action");
                            spinner.setVisibility(View.INVISIBLE);
                            unFollowBtn.setVisibility(View.VISIBLE);
                            MessagesHelper.ShowConnactionError(context);
                        } else {
                            try {
                                if(taskRequest.has("ErrorMessage")){
                                    int  errorCode = taskRequest.getInt("ErrorCode");
                                    if(errorCode == HttpURLConnection.HTTP_FORBIDDEN){
                                        ((BaseListActivity)context).OnApiFinish(9005, false, taskRequest);
                                    }
                                    spinner.setVisibility(View.INVISIBLE);
                                    unFollowBtn.setVisibility(View.VISIBLE);
                                    return;
                                }

                                if(!taskRequest.has("task")){
                                    spinner.setVisibility(View.INVISIBLE);
                                    unFollowBtn.setVisibility(View.VISIBLE);
                                    MessagesHelper.showMessage(context, context.getString(R.string.failed));
                                    return;
                                }
                                TaskRequest task = JsonUtils.fromJsonString(TaskRequest.class, taskRequest.getString("task"));
                                task.setOnTaskSucceeded(new OnTaskFinish() {
                                    @Override
                                    public void run(TaskResponse taskResponse) {
                                        spinner.setVisibility(View.INVISIBLE);
                                        followBtn.setVisibility(View.VISIBLE);
                                        ToggleFollowBtn(position, false);
                                    }
                                });


                                task.setOnTaskFailed(new OnTaskFinish() {
                                    @Override
                                    public void run(TaskResponse taskResponse) {
                                        spinner.setVisibility(View.INVISIBLE);
                                        unFollowBtn.setVisibility(View.VISIBLE);
                                        MessagesHelper.showMessage(context, context.getString(R.string.failed));
                                    }
                                });
                                TaskExecutorService.addTasksWithRetry(context, task);

                            }catch (Exception ex){
                                GalvitecLogger.exception(ex);
                                spinner.setVisibility(View.INVISIBLE);
                                unFollowBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };
                takeAction(networkApi, "followings/unfollow/" + user.getId());
            }
        });
        return convertView;
    }


    /**
     * Forwards to the host's ToggleFollow only when the context is a BaseListActivity; otherwise
     * nothing happens. toIn is true after a follow and false after an unfollow.
     */
    public void ToggleFollowBtn(int position,boolean toIn) {
        if(context instanceof BaseListActivity)
            ((BaseListActivity)context).ToggleFollow(position,toIn);
    }

    /**
     * Two view types make ListView keep separate recycle pools for the first row and the rest.
     * getItemViewType must return values below this count, and 0 and 1 both are.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, position 0 maps to FIRST_CELL (0) and position 5 to DEFAULT_CELL (1);
        // getView inflates the same resource for both.
        switch (position) {
            case 0:
                return FIRST_CELL;

            default:
                return DEFAULT_CELL;
        }
    }
}
