/*
 * Helpers for the content tests: they ask the request processor for a module by route id, wait
 * until the feed list view carries a new GenericFeedListAdaptor, and read stories, texts and views
 * back out of the screen. openList keeps the adapter shown before the request, so the wait only
 * ends once a different adapter is bound. adapter returns null whenever the list or a
 * GenericFeedListAdaptor is absent, and titles treats that as an empty list. write and read reach
 * files under the EVRX0033 folder of a given data directory as UTF-8, turning IO failures into
 * unchecked ones.
 */
package com.evrorex.content;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.evrorex.Host;
import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.adapters.GenericFeedListAdaptor;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** What the content tests share: opening a module as its listeners do, reading the list, a changed copy of the server's data. */
final class Feeds {

    private Feeds() {}

    /** Requests the module of the route and runs the app until its list is bound. */
    static ListView openList(Host host, Activity activity, String routeId) {
        // Kept so the wait below ignores an adapter left bound by an earlier list; without it the
        // call could return at once with the old list.
        GenericFeedListAdaptor before = adapter(activity);
        request(activity, routeId, SLNavigationLocation.unknown);
        // Waits up to 30 seconds for a non-null adapter other than the earlier one; the list is
        // then read from host.front(), which may be another activity than the one passed in.
        host.runUntil(a -> adapter(a) != null && adapter(a) != before, 30_000);
        return (ListView) host.front().findViewById(R.id.genericfeed_ListView);
    }

    static void request(Activity activity, String routeId, SLNavigationLocation nav) {
        // Looks the module up in the session by route id and hands it to the request processor
        // with the given navigation location.
        RequestProcessor.getInstance().request(activity, new RequestInfo(Session.getInstance().getModuleByRouteId(routeId), nav));
    }

    static GenericFeedListAdaptor adapter(Activity activity) {
        ListView list = activity.findViewById(R.id.genericfeed_ListView);
        // Null when the view is missing or its adapter is of another type, as before the feed
        // loads; callers read null as not bound yet.
        return list == null || !(list.getAdapter() instanceof GenericFeedListAdaptor) ? null : (GenericFeedListAdaptor) list.getAdapter();
    }

    /** The titles of the stories the list holds, in order. */
    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        GenericFeedListAdaptor adapter = adapter(activity);
        // The null check sits in the loop condition, so a missing adapter gives an empty list
        // instead of an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) titles.add(adapter.getFeedStory(i).getTitle());
        return titles;
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible adds nothing, and its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The views of a type under the view, in order. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }

    static ABActivity main(Host host) {
        return host.runUntil(ABActivity.class, 60_000);
    }

    static void write(Path data, String file, String text) {
        try {
            // Overwrites the file in the EVRX0033 folder; Files.write does not create that folder,
            // so it must already exist.
            Files.write(data.resolve("EVRX0033").resolve(file), text.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String read(Path data, String file) {
        try {
            return new String(Files.readAllBytes(data.resolve("EVRX0033").resolve(file)), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
