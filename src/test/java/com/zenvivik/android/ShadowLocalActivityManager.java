package com.zenvivik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's LocalActivityManager (the tabs of MyHome, HomeBase and MyMessages): on SDK 35 under Robolectric the
 * platform's own startActivityNow fails, so each child activity runs through an ActivityController instead, with
 * the parent set, moved through its lifecycle only as the platform's manager moves it: started on start (resumed if
 * the group is), then resumed, paused, stopped and destroyed as the host's dispatch calls say. Registered in
 * robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    private static final int INITIALIZING = 0, CREATED = 1, STARTED = 2, RESUMED = 3;

    private static class Record {
        final String id;
        Intent intent;
        ActivityController<? extends Activity> controller;
        int state = INITIALIZING;

        Record(String id) {
            this.id = id;
        }
    }

    private Activity parent;
    private boolean singleMode;
    private int groupState = INITIALIZING;
    private boolean finishing;
    private final Map<String, Record> records = new LinkedHashMap<>();
    private Record resumed;

    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        this.parent = parent;
        this.singleMode = singleMode;
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
        groupState = CREATED;
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        Record record = records.get(id);
        if (singleMode && resumed != null && resumed != record && groupState == RESUMED) {
            move(resumed, STARTED);
        }
        if (record == null) {
            record = new Record(id);
            records.put(id, record);
        } else if (record.controller != null) {
            boolean sameClass = record.intent.getComponent().equals(intent.getComponent());
            if (sameClass && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                record.controller.newIntent(intent);
                return bringBack(record, intent);
            }
            if (sameClass && record.intent.filterEquals(intent) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
                return bringBack(record, intent);
            }
            destroy(record, true);
        }
        record.intent = intent;
        move(record, groupState);
        if (singleMode) {
            resumed = record;
        }
        return record.controller.get().getWindow();
    }

    private Window bringBack(Record record, Intent intent) {
        record.intent = intent;
        move(record, groupState);
        if (singleMode) {
            resumed = record;
        }
        return record.controller.get().getWindow();
    }

    private void move(Record record, int desired) {
        if (record.state == INITIALIZING) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(record.intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            Activity child = ReflectionHelpers.callConstructor(type);
            record.controller = ActivityController.of(child, record.intent);
            ReflectionHelpers.setField(Activity.class, child, "mParent", parent);
            ReflectionHelpers.setField(Activity.class, child, "mEmbeddedID", record.id);
            shadowOf(child).setParent(parent);
            child.getWindow().setContainer(parent.getWindow());
            // as the platform: created and started at once, ahead of a group that is only created
            record.controller.create().start().postCreate(null);
            record.state = STARTED;
            if (desired == RESUMED) {
                record.controller.resume();
                record.state = RESUMED;
            }
            return;
        }
        if (record.state == CREATED && desired >= STARTED) {
            record.controller.restart();
            record.state = STARTED;
        }
        if (record.state == STARTED && desired == RESUMED) {
            record.controller.resume();
            record.state = RESUMED;
        }
        if (record.state == RESUMED && desired <= STARTED) {
            // as the platform: a group paused as finishing pauses its children as finishing
            if (finishing) {
                ReflectionHelpers.setField(Activity.class, record.controller.get(), "mFinished", true);
            }
            record.controller.pause();
            record.state = STARTED;
        }
        if (record.state == STARTED && desired == CREATED) {
            record.controller.stop();
            record.state = CREATED;
        }
    }

    private void destroy(Record record, boolean finish) {
        if (record.controller != null) {
            if (finish) {
                ReflectionHelpers.setField(Activity.class, record.controller.get(), "mFinished", true);
            }
            move(record, CREATED);
            record.controller.destroy();
        }
        record.controller = null;
        record.state = INITIALIZING;
        if (resumed == record) {
            resumed = null;
        }
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        Record record = records.remove(id);
        Window window = record != null && record.controller != null ? record.controller.get().getWindow() : null;
        if (record != null) {
            destroy(record, finish);
        }
        return window;
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return resumed != null && resumed.controller != null ? resumed.controller.get() : null;
    }

    @Implementation
    protected String getCurrentId() {
        return resumed != null ? resumed.id : null;
    }

    @Implementation
    protected Activity getActivity(String id) {
        Record record = records.get(id);
        return record != null && record.controller != null ? record.controller.get() : null;
    }

    @Implementation
    protected Bundle saveInstanceState() {
        return null;
    }

    @Implementation
    protected void dispatchResume() {
        groupState = RESUMED;
        if (singleMode) {
            if (resumed != null) {
                move(resumed, RESUMED);
            }
        } else {
            for (Record record : new ArrayList<>(records.values())) {
                move(record, RESUMED);
            }
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        this.finishing |= finishing;
        groupState = STARTED;
        for (Record record : new ArrayList<>(records.values())) {
            if (record.state == RESUMED) {
                move(record, STARTED);
            }
        }
    }

    @Implementation
    protected void dispatchStop() {
        groupState = CREATED;
        for (Record record : new ArrayList<>(records.values())) {
            move(record, CREATED);
        }
    }

    @Implementation
    protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
        return null;
    }

    @Implementation
    protected void removeAllActivities() {
        dispatchDestroy(true);
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        for (Record record : new ArrayList<>(records.values())) {
            destroy(record, finishing);
        }
        records.clear();
    }
}
