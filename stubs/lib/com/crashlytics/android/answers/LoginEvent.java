// Stand-in for the Answers analytics library: a sign-in event with attributes, logged by Answers.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
