package com.bratavio.bluzone.Utils;

import com.bratavio.sdk.cloud.Tag;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TagHelper
{
    public interface TagHelperCompletion
    {
        void onComplete(List<Tag> tags);
    }

    public static void ConfigureTags(Collection<String> stringTags, TagHelperCompletion completion)
    {
        // Copy into a list so each callback can compare its own index with the last index.
        final List<String> tagList = new ArrayList<>(stringTags);

        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final ArrayList<Tag> deviceTags = new ArrayList<>();

                for(int i = 0; i < tagList.size(); i++) // need a final int for the nested block to access.
                {
                    // Each tag is cut to at most 20 characters before the lookup, and that
                    // shortened value is what gets matched and stored. A 25-character tag searches
                    // for its first 20.
                    final String theTag = tagList.get(i).substring(0, Math.min(20, tagList.get(i).length()));
                    final int fi = i;
                    Tag.TagsContainingString(theTag, new Tag.TagsCompletion()
                    {
                        @Override
                        public void onComplete(List<Tag> list, com.bratavio.sdk.cloud.Error error)
                        {
                            if(error != null)
                            {
                                return;
                            }

                            if(list != null && list.size() > 0)
                            {
                                for (Tag tag : list)
                                {
                                    // The lookup returns tags that contain the text, so only exact
                                    // matches on the shortened value are kept.
                                    if(tag.getValue().equals(theTag))
                                    {
                                        deviceTags.add(tag);
                                    }
                                }
                            }
                            else
                            {
                                // If the lookup finds nothing, a new Tag is built locally from the
                                // shortened value.
                                Tag tag = new Tag();
                                tag.setValue(theTag);
                                deviceTags.add(tag);
                            }

                            // The completion is called from the callback for the last index.
                            if (fi == tagList.size() - 1)
                            {
                                completion.onComplete(deviceTags);
                            }
                        }
                    });
                }
            }
        });
    }
}
