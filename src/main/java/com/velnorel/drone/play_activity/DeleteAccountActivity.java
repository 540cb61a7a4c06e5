/*
 * Lets a signed-in user delete their account after confirming in a dialog and re-entering the
 * password. A confirmed request runs a chain of three asynchronous Firebase steps:
 * reauthentication, then deletion of the Firestore document keyed by the email, then deletion of
 * the auth user. Each step starts only from the previous step's success callback. The visible
 * progress bar doubles as the in-flight flag. startDeleteAccountTime, non-zero while a chain runs,
 * feeds a once-a-second timeout check that lives between onResume and onPause. Cancelling hides
 * the bar and clears the stored task fields, so late callbacks find a mismatch and return.
 */
package com.velnorel.drone.play_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velnorel.drone.BaseSensorLandscapeActivity;
import com.velnorel.drone.Constants;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.LaunchActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class DeleteAccountActivity extends BaseSensorLandscapeActivity implements View.OnClickListener {

    private static final String TAG = "DeleteAccount";

    private Button mBackBtn;
    private View mProgressBar;

    private FirebaseAuth mAuth;
    private Disposable countTimeTask;
    /**
     * In milliseconds, 30 * 1000 = 30000, compared against differences of
     * System.currentTimeMillis() readings.
     */
    private static final long TASK_TIMEOUT = 30 * 1000;//删除账户任务超时时间
    /**
     * Zero means no deletion in flight; every ending branch and cancelDeleteTask reset it so the
     * timeout check stops acting.
     */
    private long startDeleteAccountTime;//开始删除账户的时间
    /**
     * These three fields hold the live step of the current chain; each callback compares its own
     * task against them, so nulling them discards late results.
     */
    private Task currentDeleteAccountTask;
    private Task currentDeleteUserDocTask;
    private Task currentDeleteAuthUserTask;

    private String email;
    private EditText mPassword;
    private Button   mDeleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        initView();
        /** 数据初始化*/
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null)
            email = user.getEmail();
        // An empty email instead of null lets deleteAccount's empty check reject the request when
        // there is no user or no email, rather than failing further on.
        if (email == null) {
            email = "";
        }
    }

    private void initView() {
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mProgressBar = findViewById(R.id.progressBar);

        mPassword = findViewById(R.id.password);
        mDeleteButton = findViewById(R.id.delete_button);
        mDeleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {//处理点击事件
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.delete_button:
                // The password is read at this moment and captured by the dialog, so edits made
                // while the dialog is open do not reach deleteAccount.
                showDeleteDialog(email, mPassword.getText().toString());
                break;
            default:
        }
    }

    private void showDeleteDialog(final String email, final String password) {
        // Only the positive button starts the deletion; the negative button just closes the
        // dialog.
        new AlertDialog.Builder(this).setMessage(getString(R.string.make_sure_delete))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount(email, password);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribed on every resume and disposed in onPause, so a timeout is only detected while
        // the screen is in the foreground.
        countTimeTask = Observable.interval(1, TimeUnit.SECONDS)//每秒检查一次删除任务是否超时
                .observeOn(AndroidSchedulers.mainThread())//在主线程对结果进行处理
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long value) throws Exception {//处理结果
                        long now = System.currentTimeMillis();

                        // Example: a start at 10000 ms checked at 40001 ms gives 30001 > 30000, so
                        // the attempt is abandoned; any tick with startDeleteAccountTime at 0 does
                        // nothing.
                        if (startDeleteAccountTime != 0 && (now - startDeleteAccountTime > TASK_TIMEOUT)) {
                            Toast.makeText(DeleteAccountActivity.this, R.string.connection_timed_out_please_check_network_settings, Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                            cancelDeleteTask();
                        }
                    }
                });
    }

    private void  deleteAccount(String email, String password) {
        // The credential refuses an empty email or password.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.please_enter_the_correct_password, Toast.LENGTH_SHORT).show();
            return;
        }
        // The bar is shown before the first call because its visibility is what ifNeedCancelTask
        // treats as a running deletion.
        showProgressBar();
        startDeleteAccountTime = System.currentTimeMillis();

        AuthCredential credential = EmailAuthProvider.getCredential(email, password);

        // A signed-in user is certain here: without one the email is empty.
        currentDeleteAccountTask = mAuth.getCurrentUser().reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // A result from a cancelled or replaced attempt no longer matches the
                        // stored task and is dropped, leaving the UI as the cancellation set it.
                        if (currentDeleteAccountTask != task){
                            return;
                        }
                        if (task.isSuccessful()) {
                            // The document under the user collection is keyed by the email and
                            // removed only after reauthentication succeeds; a failure here stops
                            // the chain with the auth account untouched.
                            currentDeleteUserDocTask = FirebaseFirestore.getInstance().collection("user").document(email).delete().
                                    addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if(currentDeleteUserDocTask != task){
                                                return;
                                            }
                                            if (task.isSuccessful()){
                                                // The auth user is deleted last, so it is removed
                                                // only once both earlier steps have succeeded.
                                                currentDeleteAuthUserTask = mAuth.getCurrentUser().delete().
                                                        addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if(currentDeleteAuthUserTask != task){
                                                                    return;
                                                                }
                                                                if (task.isSuccessful()){
                                                                    Toast.makeText(getApplicationContext(), R.string.successful_operation, Toast.LENGTH_SHORT).show();

                                                                    // Local login state and stored user data are cleared
                                                                    // before moving to LaunchActivity, and finish
                                                                    // removes this screen from the back stack.
                                                                    Constants.setIsLogin(getApplicationContext(), false);
                                                                    Constants.clearUserMsg(getApplicationContext());

                                                                    Intent intent = new Intent(DeleteAccountActivity.this, LaunchActivity.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                } else {
                                                                    Toast.makeText(getApplicationContext(), getString(R.string.operation_failed) + task.getException(), Toast.LENGTH_SHORT).show();
                                                                }
                                                                // Hiding the bar and zeroing the start time end the
                                                                // attempt on both outcomes, which stops the timeout
                                                                // check and lets touches pass through again.
                                                                hideProgressBar();
                                                                startDeleteAccountTime = 0;
                                                            }
                                                        });
                                            } else {
                                                Toast.makeText(getApplicationContext(), getString(R.string.operation_failed) +task.getException(), Toast.LENGTH_SHORT).show();
                                                hideProgressBar();
                                                startDeleteAccountTime = 0;
                                            }
                                        }
                                    });
                        } else {
                            if (task.getException() instanceof FirebaseAuthInvalidUserException){
                                Toast.makeText(DeleteAccountActivity.this, R.string.the_account_has_been_deleted_please_do_not_repeat_the_operation, Toast.LENGTH_SHORT).show();
                            }
                            // A rejected password gets a hint to retry; other failures append the
                            // exception's text to the generic failure message.
                            if(task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                Toast.makeText(DeleteAccountActivity.this, R.string.please_enter_the_correct_password, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.operation_failed) + task.getException(), Toast.LENGTH_SHORT).show();
                            }
                            hideProgressBar();
                            startDeleteAccountTime = 0;
                        }
                    }
                });
    }

    /**
     * Returns true when a deletion was in flight, judged by the visible bar, after hiding the bar
     * and dropping the task references; callers use the result to swallow the triggering event.
     */
    private boolean ifNeedCancelTask() {
        if(isProgressBarShowing()) {
            hideProgressBar();
            cancelDeleteTask();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (countTimeTask != null) {
            countTimeTask.dispose();
        }

        // Leaving the screen abandons any running deletion, since the timer that would time it out
        // has just been disposed.
        ifNeedCancelTask();
    }

    @Override
    public void onBackPressed() {
        // The first back press during a deletion only cancels it; a later press leaves the screen.
        if (ifNeedCancelTask()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch during a deletion cancels it and is consumed, so no view receives it; with
        // nothing running, touches dispatch normally.
        if (ifNeedCancelTask()) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isProgressBarShowing() {
        // INVISIBLE, as set by hideProgressBar, counts as not showing.
        return mProgressBar.getVisibility() == View.VISIBLE;
    }

    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Nothing here stops the pending Firebase calls; when they complete, their callbacks see null
     * fields and return without touching the UI.
     */
    private void cancelDeleteTask() {
        currentDeleteAccountTask = null;
        currentDeleteUserDocTask = null;
        currentDeleteAuthUserTask = null;
        startDeleteAccountTime = 0;
    }

    private int dp2px(float dpVal) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, cast to 26.
        return (int) (dpVal * scale + 0.5f);
    }

}
