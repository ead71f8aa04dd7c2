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
        // Copy into a list so the callbacks can tell when every tag has been looked up.
        final List<String> tagList = new ArrayList<>(stringTags);
        final int[] answered = {0};
        // With no tags there is nothing to look up: the device's tags become an empty list.
        if (tagList.isEmpty())
        {
            completion.onComplete(new ArrayList<Tag>());
            return;
        }

        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final ArrayList<Tag> deviceTags = new ArrayList<>();

                for(int i = 0; i < tagList.size(); i++)
                {
                    // Each tag is cut to at most 20 characters before the lookup, and that
                    // shortened value is what gets matched and stored. A 25-character tag searches
                    // for its first 20.
                    final String theTag = tagList.get(i).substring(0, Math.min(20, tagList.get(i).length()));
                    Tag.TagsContainingString(theTag, new Tag.TagsCompletion()
                    {
                        @Override
                        public void onComplete(List<Tag> list, com.bratavio.sdk.cloud.Error error)
                        {
                            if(error != null)
                            {
                                // A failed lookup adds no tag, but it has answered.
                                if (++answered[0] == tagList.size())
                                {
                                    completion.onComplete(deviceTags);
                                }
                                return;
                            }

                            boolean found = false;
                            if(list != null && list.size() > 0)
                            {
                                for (Tag tag : list)
                                {
                                    // The lookup returns tags that contain the text, so only exact
                                    // matches on the shortened value are kept.
                                    if(tag.getValue().equals(theTag))
                                    {
                                        deviceTags.add(tag);
                                        found = true;
                                    }
                                }
                            }
                            if (!found)
                            {
                                // If the lookup finds no such tag, a new Tag is built locally from
                                // the shortened value.
                                Tag tag = new Tag();
                                tag.setValue(theTag);
                                deviceTags.add(tag);
                            }

                            // The completion is called once every lookup has answered, in
                            // whichever order the answers come.
                            if (++answered[0] == tagList.size())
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
