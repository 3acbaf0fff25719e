package com.evrorex.service.util.parser;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABCache;
import com.evrorex.service.util.ABCacheEntry;
import com.evrorex.service.util.CacheType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.PropMapper;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.DataHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class StoryParser {

    /**
     * The literal text null in a filter means a missing value, so "key == null" matches stories
     * without the field.
     */
    private static final String NULL_STRING = "null".intern();

    public static FeedInfo getStories(Modules module, FeedInfo feedInfo, SLTemplateModel layout, BaseActivity activity)
            throws ABSystemException {
        // Notes modules and invalid feeds are returned unchanged, with no filtering, sorting or
        // caching.
        if (feedInfo.isValid() && !"notes".equalsIgnoreCase(module.getModuleType())) {
            //grab the feed from memory
            SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(module.getCacheId());
            //only cache if it's not offloaded
            if (feed != null && !feed.isOffloaded()) {
                //get the story from the cache if it exists
                ABCacheEntry cacheEntry = ABCache.getInstance().getCacheEntry(CacheType.STORY, getStoryCacheKey(module));
                if (cacheEntry != null && cacheEntry.isValid()) {
                    // A cache hit returns a result that is already filtered, sorted and
                    // template-filled. The feedInfo passed in is ignored.
                    feedInfo = (FeedInfo) cacheEntry.getObj();
                    return feedInfo;
                }
            }
            //filter it
            FeedInfo returnInfo = feedInfo;
            if (!ConvertHelper.isEmpty(module.getFeedFilter())) {
                String filter = module.getCompiledFeedFilter();
                //if this is offloaded, then filter it with the database
                if (feed != null && feed.isOffloaded())
                    returnInfo = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(feed, filter, module.getTaggedFieldId());
                //otherwise filter it in memory
                else
                    returnInfo = StoryParser.filterStories(feedInfo, filter, module.getTaggedFieldId());
            }
            //if this is offloaded but doesn't have any filters, then get all the stories
            else if (feed != null && feed.isOffloaded()) {
                returnInfo = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(feed, "", module.getTaggedFieldId());
            }
            //sort it
            if (!ConvertHelper.isEmpty(module.getFeedSorter())) {
                // Sort keys are read straight from the story data map, so the "data." prefix is
                // dropped, e.g. "data.title" becomes "title".
                String sorter = module.getFeedSorter().replace("data.", "");
                returnInfo = StoryParser.sortStories(returnInfo, sorter, module.isFeedSortAsc());
            }
            //add the additional fields from the layouts
            addAdditionalFieldsFromTemplate(returnInfo, layout, activity);
            //cache
            if (feed != null && !feed.isOffloaded() && feedInfo.isValid()) {
                ABCache.getInstance().setCacheEntry(activity, CacheType.STORY, getStoryCacheKey(module), returnInfo, module.getCacheTime());
            }

            feedInfo = returnInfo;
        }

        return feedInfo;
    }

    public static void addAdditionalFieldsFromTemplate(FeedInfo feedInfo, SLTemplateModel template, BaseActivity activity) {
        int index = 0;
        for (FeedStoryModel fsm : feedInfo.getStories()) {
            fsm.setIndex(index);
            TemplateBuilder.getInstance().fillStory(fsm, template);
            index++;
        }
    }

    public static void addAdditionalFieldsFromTemplate(FeedStoryModel fsm, SLTemplateModel template) {
        TemplateBuilder.getInstance().fillStory(fsm, template);
    }

    public static String getStoryCacheKey(Modules module) {
        // Example: cacheId "news" with filter "a==1", sorter "data.date" descending and template 1
        // gives "newsa==1data.datefalse1". A null filter or sorter appends the text "null".
        return module.getCacheId() + module.getFeedFilter() + module.getFeedSorter() + module.isFeedSortAsc() + module.getTemplateId();
    }

    public static FeedInfo filterStories(FeedInfo feedInfo, String filter, int taggedFieldId) throws ABSystemException {
        TokenParser tp = new TokenParser(filter);
        Token previousOp = null;
        Token nextOp = null;
        Token joinOp = null;
        FeedInfo ret = feedInfo;
        boolean firstOp = true;
        boolean first = true;
        boolean done = false;
        while (!done) {
            //go through each group of key, operator and value, joined by || or | (or) and && or & (and)
            //from left to right: the first group filters the input, a group after an or is merged in
            //from the full input, a group after an and filters the current result

            String key = null;
            String val = null;
            boolean keyDone = false;
            while (!keyDone) {
                //get key or operator
                if (first) {
                    first = false;
                    //fall through
                } else
                    tp.NextToken();
                if (tp.IsOperator(tp.token.id)) {
                    try {
                        // Cloned so the comparison operator survives the NextToken calls that
                        // follow.
                        previousOp = tp.token.clone();
                    } catch (CloneNotSupportedException cnse) {
                        throw new ABSystemException();
                    }
                    keyDone = true;
                } else {
                    if (key == null) key = "";
                    // Token texts are concatenated with no separator, so a key that spans several
                    // tokens becomes one string.
                    key += tp.token.text;
                }
                if (tp.textPos >= tp.textLen)
                    keyDone = true;
            }
            boolean valDone = false;
            while (!valDone) {
                //get value or operator
                tp.NextToken();
                if (tp.IsOperator(tp.token.id)) {
                    try {
                        nextOp = tp.token.clone();
                    } catch (CloneNotSupportedException cnse) {
                        throw new ABSystemException();
                    }
                    valDone = true;
                } else {
                    if (val == null) val = "";
                    val += tp.token.text;
                }
                if (tp.textPos >= tp.textLen) valDone = true;
            }

            //run the key and value pair and return the result
            //if this is the last op, it is ran instantly and ends the parser
            if (nextOp == null) {
                done = true;
                ret = filterStories(ret, key, previousOp, val, taggedFieldId);
            } else {
                // Each group is applied with the joiner before it, joinOp; the first group has none.
                if (joinOp == null || joinOp.id == TokenId.DoubleBar ||
                        joinOp.id == TokenId.Bar) {
                    if (firstOp) {
                        ret = filterStories(ret, key, previousOp, val, taggedFieldId);
                        firstOp = false;
                        //else create a new list and add all
                    } else {
                        // Later or-groups are matched against the full input, not the narrowed
                        // result, and then merged in. This means "a==1 || b==2" keeps stories
                        // matching either clause.
                        ret = combineStories(ret, filterStories(feedInfo, key, previousOp, val, taggedFieldId));
                    }
                } else if (joinOp.id == TokenId.DoubleAmphersand ||
                        joinOp.id == TokenId.Amphersand) {
                    //grab this and store the results
                    ret = filterStories(ret, key, previousOp, val, taggedFieldId);
                }
                joinOp = nextOp;
            }

            //we reached the end of the string, then exit
            if (tp.textPos >= tp.textLen) done = true;
        }

        return ret;
    }

    public static StoryFilter getSimpleFilter(String filter) {
        StoryFilter ret = null;
        // A null or blank filter yields null rather than a StoryFilter.
        if (filter != null && filter.trim().length() != 0) {
            TokenParser tp = new TokenParser(filter);
            Token op;
            String key = tp.token.text;

            //get operation
            tp.NextToken();
            try {
                op = tp.token.clone();
            } catch (CloneNotSupportedException cnse) {
                return ret;
            }

            //get value
            tp.NextToken();
            String val = tp.token.text.replace("'", "").replace("\"", "");

            //we are using a nested object, so continue looking down
            if (op.id == TokenId.Dot) {
                //get operation
                tp.NextToken();
                key += '.' + val;
                try {
                    op = tp.token.clone();
                } catch (CloneNotSupportedException cnse) {
                    return ret;
                }

                //get value
                tp.NextToken();
                val = tp.token.text.replace("'", "").replace("\"", "");
            }

            ret = new StoryFilter();
            ret.setKey(key);
            ret.setOp(op);
            ret.setVal(val);
            ret.setText(filter);
        }
        return ret;
    }

    public static boolean filterSingleStory(FeedStoryModel fsm, String filter) throws ABSystemException {
        // Zero makes tag checks look at searchField1 first.
        int taggedFieldId = 0;
        TokenParser tp = new TokenParser(filter);
        Token op;
        String key;
        boolean ret = true;
        // Whether the joiner before the clause is an or. The first clause has none.
        boolean or = false;
        boolean done = false;
        while (!done) {
            key = tp.token.text;

            //get operation
            tp.NextToken();
            try {
                op = tp.token.clone();
            } catch (CloneNotSupportedException cnse) {
                throw new ABSystemException();
            }

            //get value
            tp.NextToken();
            String val = tp.token.text;

            //we are using a nested object, so continue looking down
            if (op.id == TokenId.Dot) {
                //get operation
                tp.NextToken();
                key += '.' + val;
                try {
                    op = tp.token.clone();
                } catch (CloneNotSupportedException cnse) {
                    throw new ABSystemException();
                }

                //get value
                tp.NextToken();
                val = tp.token.text;
            }

            // Each clause is joined to the result so far by the joiner before it, from left to
            // right as filterStories does.
            boolean match = isStoryMatch(fsm, key, op, val, taggedFieldId);
            ret = or ? ret || match : ret && match;

            //There are no more args to handle, so finish it up
            if (tp.textPos >= tp.textLen) {
                done = true;
            }
            //else read the && or || that joins the next clause
            else {
                tp.NextToken();
                or = tp.token.id == TokenId.DoubleBar ||
                        tp.token.id == TokenId.Bar;
                // Moves past the joiner so the next pass reads the following key from
                // tp.token.
                tp.NextToken();
            }
        }

        return ret;
    }

    private static FeedInfo filterStories(FeedInfo feedInfo, String key, Token op, String val, int taggedFieldId) {
        FeedInfo ret;

        //check for reserved words
        if (NULL_STRING.intern().equals(val))
            val = null;

        // Always returns a new FeedInfo. The stories themselves are shared with the input, not
        // copied.
        ret = new FeedInfo();
        //generate a new list of all the feeds
        for (FeedStoryModel fsm : feedInfo.getStories()) {
            if (isStoryMatch(fsm, key, op, val, taggedFieldId)) {
                ret.getStories().add(fsm);
            }
        }

        return ret;
    }

    //combines both lists and gives unique feedstories
    private static FeedInfo combineStories(FeedInfo first, FeedInfo second) {
        // The result keeps first's order, then adds the stories from second that are not already
        // present. Uniqueness uses equals(), and each add scans the whole list.
        FeedInfo ret = new FeedInfo();

        //add all from first
        for (FeedStoryModel story : first.getStories()) {
            if (!ret.getStories().contains(story)) {
                ret.getStories().add(story);
            }
        }
        //add all from second
        for (FeedStoryModel story : second.getStories()) {
            if (!ret.getStories().contains(story)) {
                ret.getStories().add(story);
            }
        }
        return ret;
    }

    public static boolean isStoryMatch(FeedStoryModel fsm, String key, Token op, String value, int taggedFieldId) {
        boolean ret = true;

        //some conversions
        if (NULL_STRING.equals(value))
            value = null;

        //grab params
        Map<String, Object> parameters = new CompactMap<String, Object>();
        parameters.put("data", fsm.getData());
        parameters.put("user", UserHelper.getUserPreferences());
        parameters.put("device", UserHelper.getDevicePreferences());

        //convert into object
        Object keyObj = null;
        // A quoted operand is a literal and all quote characters are stripped from it. Anything
        // else is a path resolved against "data", "user" and "device".
        if (key != null &&
                (key.startsWith("'") ||
                        (key.startsWith("\"") &&
                                (key.endsWith("'") ||
                                        key.endsWith("\""))))) {
            keyObj = key.replace("'", "").replace("\"", "");
        } else if (key != null) {
            keyObj = PropMapper.query(parameters, key);
        }

        //convert into object
        Object valObj = null;
        if (value != null &&
                (value.startsWith("'") ||
                        (value.startsWith("\"") &&
                                (value.endsWith("'") ||
                                        value.endsWith("\""))))) {
            valObj = value.replace("'", "").replace("\"", "");
        } else if (value != null) {
            valObj = PropMapper.query(parameters, value);
        }

        //convert into string
        String keyStr = null;
        // Only String results compare as text. A resolved number, map or list counts as null for
        // ==, !=, starts-with and regex.
        if (keyObj != null && keyObj instanceof String) {
            keyStr = (String) keyObj;
        }
        String valStr = null;
        if (valObj != null && valObj instanceof String) {
            valStr = (String) valObj;
        }

        //check for result
        switch (op.id) {
            //match
            case DoubleEqual:
            case Equal:

                // Comparison ignores case. Two missing operands count as equal.
                if ((keyStr != null && valStr != null && keyStr.equalsIgnoreCase(valStr)) ||
                        (keyStr == null && valStr == null)) {
                    return ret;
                }
                break;
            //does not equal
            case ExclamationEqual:
                if ((keyStr != null && valStr != null && !keyStr.equalsIgnoreCase(valStr)) ||
                        (keyStr == null && valStr != null) ||
                        (keyStr != null && valStr == null)) {
                    return ret;
                }
                break;
            //starts with
            case StartsWith:
                // Starts-with is case-sensitive.
                if (keyStr != null && valStr != null && keyStr.startsWith(valStr)) {
                    return ret;
                }
                break;
            //contains
            case Contains:
                // A match is found either by searching the key's value, which may be a map or
                // list, or by searching the story's tag fields.
                if (keyObj != null && valStr != null && (contains(keyObj, valStr) || isTagged(fsm, valStr, taggedFieldId))) {
                    return ret;
                }
                break;
            //tagged
            case Tagged:
                // Tagged ignores the key and checks only the story's search fields.
                if (isTagged(fsm, valStr, taggedFieldId)) {
                    return ret;
                }
                break;
            //regex match
            case RegexMatch:
                // String.matches needs the whole value to match the pattern, not just part of it.
                if (keyStr != null && valStr != null && keyStr.matches(valStr)) {
                    return ret;
                }
                break;
        }
        ret = false;
        return ret;
    }

    public static boolean isStoryMatch(JsonNode node, String key, Token op, String value, int taggedFieldId) {
        boolean ret = true;

        //some conversions
        if (NULL_STRING.equals(value))
            value = null;

        //check for result
        if (op.id == TokenId.DoubleEqual ||
                op.id == TokenId.Equal) {
            String testVal = DataHelper.getNestedValue(node, key);
            if ((testVal != null && testVal.equalsIgnoreCase(value)) ||
                    (value == null && testVal == null)) {
                return ret;
            }
        } else if (op.id == TokenId.ExclamationEqual) {
            String testVal = DataHelper.getNestedValue(node, key);
            if ((testVal != null && !testVal.equalsIgnoreCase(value)) ||
                    (value == null && testVal != null) ||
                    (value != null && testVal == null)) {
                return ret;
            }
        } else if (op.id == TokenId.StartsWith) {
            String testVal = DataHelper.getNestedValue(node, key);
            if (testVal != null && testVal.toString().startsWith(value)) {
                return ret;
            }
        } else if (op.id == TokenId.Contains) {
            // The value and the field text are both lowercased, so the match ignores case.
            value = value == null ? null : value.toLowerCase();
            String testVal = DataHelper.getNestedValue(node, key);

            //try basic
            if (testVal != null && contains(testVal.toLowerCase(), value)) {
                return ret;
            }

        } else if (op.id == TokenId.RegexMatch) {
            String testVal = DataHelper.getNestedValue(node, key);

            //try basic
            if (testVal != null && testVal.matches(value)) {
                return ret;
            }

        }

        // Operators without a branch here, Tagged included, never match in this overload.
        ret = false;
        return ret;
    }

    private static boolean isTagged(FeedStoryModel fsm, String value, int taggedFieldId) {
        //test search
        ArrayList<String> searchFields = new ArrayList<String>();
        searchFields.add(fsm.getSearchField1());
        searchFields.add(fsm.getSearchField2());
        searchFields.add(fsm.getSearchField3());
        searchFields.add(fsm.getSearchField4());
        searchFields.add(fsm.getSearchField5());
        String searchFieldData;
        // Indices 0 to 4 pick one search field, e.g. 2 picks searchField3. Any other index makes
        // every field eligible.
        if (taggedFieldId >= 0 && taggedFieldId < searchFields.size()) {
            searchFieldData = searchFields.get(taggedFieldId);
        } else {
            searchFieldData = "";
        }
        // When the chosen field has text, only that field is searched. Otherwise all five are.
        if (searchFieldData != null && searchFieldData.trim().length() > 0) {
            // Field text and value are both lowercased, so the match ignores case.
            if (searchFieldData != null && searchFieldData.toLowerCase().contains(value.toLowerCase())) {
                return true;
            }
        } else if (value != null && value.trim().length() > 0) {
            for (String searchField : searchFields) {
                if (searchField != null && searchField.toLowerCase().contains(value.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean contains(Object testVal, String value) {
        boolean ret = true;

        // A blank or missing search value matches nothing.
        if (testVal == null || value == null || value.trim().length() == 0) {
            return false;
        }

        // Plain strings match on a case-sensitive substring.
        if (testVal instanceof String && ("" + testVal).contains(value)) {
            return ret;
        }

        //is this a map?
        if (testVal instanceof Map) {
            Map search = (Map) testVal;
            // Map values are searched recursively. Map keys are not.
            for (Object obj : search.keySet()) {
                if (contains(search.get(obj), value)) {
                    return ret;
                }
            }
            return false;
        }

        //look for the key in this array
        if (testVal instanceof ArrayList) {
            ArrayList search = (ArrayList) testVal;
            for (Object obj : search) {
                if (obj instanceof String) {
                    // String elements in a list must equal the value exactly, ignoring case. A
                    // substring is not enough.
                    if (((String) obj).equalsIgnoreCase(value)) {
                        return ret;
                    }
                } else {
                    if (contains(obj, value)) {
                        return ret;
                    }
                }
            }
            return false;
        }

        // Types other than String, Map and ArrayList never match.
        return false;
    }

    public static FeedInfo sortStories(FeedInfo feedInfo, final String key, final Boolean asc) {
        if (feedInfo.getStories().size() == 0) {
            return feedInfo;
        }

        // A dotted key walks nested maps, e.g. "author.name" becomes ["author", "name"].
        final String[] fieldParts = key.split("\\.");

        // The sort is in place, and the same FeedInfo is returned. Values compare as strings, so
        // "10" sorts before "9".
        Collections.sort(feedInfo.getStories(), new Comparator<FeedStoryModel>() {
            @Override
            public int compare(FeedStoryModel object1, FeedStoryModel object2) {

                Map<String, Object> data1 = object1.getData();
                Map<String, Object> data2 = object2.getData();

                String value1 = DataHelper.getNestedValue(data1, fieldParts);
                String value2 = DataHelper.getNestedValue(data2, fieldParts);

                //stories missing the field go after the others
                if (value1 != null && value2 != null) {
                    //return the difference
                    if (asc) {
                        // Collections.sort is stable, so stories whose values compare equal keep
                        // their input order.
                        return value1.compareTo(value2);
                    } else {
                        return value2.compareTo(value1);
                    }
                }

                return value1 != null ? -1 : value2 != null ? 1 : 0;
            }
        });

        return feedInfo;
    }


    public static ArrayList<FeedStoryModel> sortStories(ArrayList<FeedStoryModel> stories, final String key, final Boolean asc) {
        if (stories.size() == 0) {
            return stories;
        }

        final String[] fieldParts = key.split("\\.");

        // This sorts the given list in place with the same rules as the FeedInfo overload.
        Collections.sort(stories, new Comparator<FeedStoryModel>() {
            @Override
            public int compare(FeedStoryModel object1, FeedStoryModel object2) {

                Map<String, Object> data1 = object1.getData();
                Map<String, Object> data2 = object2.getData();

                String value1 = DataHelper.getNestedValue(data1, fieldParts);
                String value2 = DataHelper.getNestedValue(data2, fieldParts);

                //stories missing the field go after the others
                if (value1 != null && value2 != null) {
                    //return the difference
                    if (asc) {
                        return value1.compareTo(value2);
                    } else {
                        return value2.compareTo(value1);
                    }
                }

                return value1 != null ? -1 : value2 != null ? 1 : 0;
            }
        });

        return stories;
    }

}
