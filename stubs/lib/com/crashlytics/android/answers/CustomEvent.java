// Stand-in for the Answers analytics library: a named event with attributes, logged by Answers.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
        put("name", eventName);
    }
}
