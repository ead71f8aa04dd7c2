// Stand-in for the TagsEditText library (not served by any registry): an EditText that holds a
// list of tags written as "tag1, tag2, ". A tag is complete once a comma follows it; the text
// after the last comma becomes a tag too when editing finishes (an IME action or losing focus).
// The listener hears of every change of the complete tags and of the end of editing.
package mabbas007.tagsedittext;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TagsEditText extends AppCompatEditText {

    public interface TagsEditListener {
        void onTagsChanged(Collection<String> tags);

        void onEditingFinished();
    }

    private static final String SEPARATOR = ", ";

    private List<String> mTags = new ArrayList<>();
    private TagsEditListener mListener;

    public TagsEditText(Context context) {
        super(context);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update(parse(s, false));
            }
        });
        setOnEditorActionListener((view, actionId, event) -> {
            finishEditing();
            return false;
        });
    }

    /** Replaces the tags; the listener is not told, as nothing was edited. */
    public void setTags(String... tags) {
        mTags = parse(TextUtils.join(",", tags), true);
        setText(mTags.isEmpty() ? "" : TextUtils.join(SEPARATOR, mTags) + SEPARATOR);
        setSelection(length());
    }

    public void setTagsListener(TagsEditListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            finishEditing();
        }
    }

    private void finishEditing() {
        List<String> tags = parse(getText(), true);
        if (!tags.equals(parse(getText(), false))) {
            // Writing the last tag out with its separator makes the text watcher report it.
            setText(TextUtils.join(SEPARATOR, tags) + SEPARATOR);
            setSelection(length());
        }
        if (mListener != null) {
            mListener.onEditingFinished();
        }
    }

    /** The trimmed, distinct, non-empty tags; the text after the last comma only if withLast. */
    private static List<String> parse(CharSequence text, boolean withLast) {
        List<String> parts = Arrays.asList(String.valueOf(text).split(",", -1));
        List<String> tags = new ArrayList<>();
        for (String part : withLast ? parts : parts.subList(0, parts.size() - 1)) {
            String tag = part.trim();
            if (!tag.isEmpty() && !tags.contains(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    private void update(List<String> tags) {
        if (!tags.equals(mTags)) {
            mTags = tags;
            if (mListener != null) {
                mListener.onTagsChanged(new ArrayList<>(tags));
            }
        }
    }
}
