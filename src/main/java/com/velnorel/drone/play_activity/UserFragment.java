/*
 * Fills the account tab of the main screen, turning taps on its rows into sign-in checks,
 * navigation, sign-out or a password-reset email. Each resume refreshes the flight count and
 * duration from local storage. The reset flow confirms in a dialog, shows a single reused progress
 * dialog, and hides it on completion, on timeout, or when the view is destroyed, cancelling any
 * pending request along the way.
 */
package com.velnorel.drone.play_activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velnorel.drone.Constants;
import com.velnorel.drone.FirebaseTaskWrap;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.ContactUsActivity;
import com.velnorel.drone.activitys.IntroductionActivity;
import com.velnorel.drone.activitys.LaunchActivity;

import java.text.DecimalFormat;

public class UserFragment extends Fragment implements View.OnClickListener {

    private FrameLayout mChangePassword;
    private FrameLayout mCompleteProfile;
    private FrameLayout mBeginnerGuide;
    private FrameLayout mDeleteAccount;
    /**
     * Stored from getActivity() in onCreateView and used for every toast, dialog and navigation
     * call afterwards.
     */
    private Activity context;
    private FrameLayout mSignOut;
    private FrameLayout mContactUs;
    private TextView mFlightTime;
    private TextView mFlightNumber;
    private ProgressDialog progressDialog;
    /**
     * Holds the pending reset request so a repeat request or view destruction can cancel it.
     */
    private FirebaseTaskWrap sendEmailTaskWrap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        // Inflated with a null root, so the container passed to this method is not used and it is
        // not attached here.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_user, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mChangePassword = view.findViewById(R.id.change_password);
        mChangePassword.setOnClickListener(this);
        mCompleteProfile = view.findViewById(R.id.complete_profile);
        mCompleteProfile.setOnClickListener(this);
        mBeginnerGuide = view.findViewById(R.id.beginner_guide);
        mBeginnerGuide.setOnClickListener(this);
        mDeleteAccount = view.findViewById(R.id.delete_account);
        mDeleteAccount.setOnClickListener(this);
        mSignOut = view.findViewById(R.id.sign_out);
        mSignOut.setOnClickListener(this);
        mContactUs = view.findViewById(R.id.contact_us);
        mContactUs.setOnClickListener(this);
        mFlightTime = view.findViewById(R.id.flight_time);
        mFlightNumber = view.findViewById(R.id.flight_number);
    }

    @Override
    public void onClick(View v) {
        // Looked up on each click, so the rows react to the current sign-in state rather than the
        // one at creation.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        switch (v.getId()) {
            case R.id.change_password:
                if (user == null) {
                    Toast.makeText(context, R.string.not_login, Toast.LENGTH_SHORT).show();
                } else {
                    showResetPasswordDialog(user.getEmail());
                }
                break;
            case R.id.complete_profile:
                if (user == null) {
                    Toast.makeText(context, R.string.not_login, Toast.LENGTH_SHORT).show();
                } else {
                    context.startActivity(new Intent(context, CompleteProfileActivity.class));
                }
                break;
            case R.id.beginner_guide:
                startActivity(new Intent(context,IntroductionActivity.class));
                break;
            case R.id.delete_account:
                if (user == null) {
                    Toast.makeText(context, R.string.not_login, Toast.LENGTH_SHORT).show();
                } else {
                    context.startActivity(new Intent(context, DeleteAccountActivity.class));
                }
                break;
            // Sign-out ends the Firebase session and clears the app's local login state and user
            // data before returning to the launch screen.
            case R.id.sign_out:
                FirebaseAuth.getInstance().signOut();
                Constants.setIsLogin(context,false);
                Constants.clearUserMsg(context);
                context.startActivity(new Intent(context, LaunchActivity.class));
                context.finish();
                break;
            case R.id.contact_us:
                startActivity(new Intent(getActivity(), ContactUsActivity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mFlightNumber.setText(Constants.getNumOfFlight(context)+"");
        // Divides the stored duration by 60 and keeps one decimal place, so a stored 150 shows as
        // 2.5 and 0 shows as 0.0. Because the host switches tabs with show and hide, this refresh
        // runs when the host resumes, not on each tab switch.
        mFlightTime.setText(new DecimalFormat("#0.0").format(Constants.getFlightDuration(context)/60f));
    }

    private void showResetPasswordDialog(final String email) {
        // Only the OK button sends the email; the cancel listener is empty, so cancelling just
        // closes the dialog.
        new AlertDialog.Builder(context).setTitle(R.string.reset_password).setMessage(R.string.a_reset_password_link_will_be_sent_to_your_email_please_follow_the_steps_in_the_email).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResetPasswordEmail(email);
            }
        }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void sendResetPasswordEmail(String email) {
        showProgressBar();
        // Cancelling the previous request before replacing the reference keeps at most one reset
        // request tracked at a time.
        if (sendEmailTaskWrap != null) sendEmailTaskWrap.cancel();
        sendEmailTaskWrap = new FirebaseTaskWrap<>(FirebaseAuth.getInstance().sendPasswordResetEmail(email));
        sendEmailTaskWrap.addOnCompleteListener(context, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(context, R.string.send_success, Toast.LENGTH_SHORT).show();
                } else {
                    // The failure toast appends the exception's string form to the message.
                    Toast.makeText(context, context.getString(R.string.send_fail) + task.getException(), Toast.LENGTH_SHORT).show();
                }
                hideProgressBar();
            }
        });
        // Both the completion and the timeout paths hide the progress dialog, so either one clears
        // the spinner.
        sendEmailTaskWrap.timeOut(30, new FirebaseTaskWrap.OnTimeOutCallback() {
            @Override
            public void onTimeOut() {
                Toast.makeText(context, R.string.connection_timed_out_please_check_network_settings, Toast.LENGTH_SHORT).show();
                hideProgressBar();
            }
        });
    }

    private void hideProgressBar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Creates the dialog on first use and reshows the same instance afterwards, so hideProgressBar
     * always has a single dialog to dismiss.
     */
    private void showProgressBar() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, null, null);
        } else {
            progressDialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending request and dismisses the dialog so no spinner or reset request
        // remains after the view is gone.
        if (sendEmailTaskWrap != null) sendEmailTaskWrap.cancel();
        hideProgressBar();
    }
}
