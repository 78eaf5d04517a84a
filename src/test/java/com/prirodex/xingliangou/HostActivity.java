/*
 * Acts as both the Android activity and the IWebview page that a feature talks to. createFeature
 * finds the feature class in an XML asset and instantiates it by reflection. Features register
 * through registerSysEventListener, and onActivityResult passes each result to all of them. evalJS
 * parses the callback object out of each script into mCallbacks for tests to inspect.
 * answerStartedActivity closes the loop by running the screen a feature started and feeding its
 * result back.
 */
package com.prirodex.xingliangou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.robolectric.Shadows.shadowOf;

/** The host runtime's activity and page: hands activity results to registered features, records callbacks. */
public class HostActivity extends Activity implements IWebview {

    /**
     * One entry per evalJS, in arrival order; tests clear it between phases.
     */
    public final List<JSONObject> mCallbacks = new ArrayList<>();

    /**
     * A set, so a listener registered twice still receives each result once; linked, so results
     * reach listeners in registration order.
     */
    private final Set<ISysEventListener> mListeners = new LinkedHashSet<>();

    /**
     * Parses the asset anew on each call; the first feature element whose name matches wins. Its
     * value must be a fully qualified class name with a public no-argument constructor.
     */
    public StandardFeature createFeature(String name) throws Exception {
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getAssets().open("data/dcloud_properties.xml")).getElementsByTagName("feature");
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            if (name.equals(feature.getAttribute("name"))) {
                return (StandardFeature) Class.forName(feature.getAttribute("value")).newInstance();
            }
        }
        throw new IllegalArgumentException(name);
    }

    public void answerStartedActivity() throws Exception {
        // Removes the pending request; if nothing was started, started is null and the next line
        // throws NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(this).getNextStartedActivityForResult();
        Class<?> screen = Class.forName(started.intent.getComponent().getClassName());
        // Built with the same intent so the screen sees its extras; setup runs its onCreate, where
        // it sets its result.
        Activity answered = Robolectric.buildActivity(screen.asSubclass(Activity.class), started.intent).setup().get();
        // receiveResult looks up the request code that this intent was started with and calls
        // onActivityResult with the answered screen's code and data.
        shadowOf(this).receiveResult(started.intent, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ISysEventListener listener : mListeners) {
            // The array order (requestCode, resultCode, data) is the order
            // StandardFeature.onExecute unpacks.
            listener.onExecute(ISysEventListener.SysEventType.onActivityResult, new Object[]{requestCode, resultCode, data});
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void evalJS(String script) {
        System.out.println("    page receives " + script);
        try {
            // Keeps the text between the first '(' and the last ')'. For example,
            // window.__execCallback({"status":1}); yields {"status":1}.
            mCallbacks.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
        } catch (Exception e) {
            // A script without parentheses or without a JSON object fails the test here instead of
            // being ignored.
            throw new IllegalArgumentException(script, e);
        }
    }

    @Override
    public void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type) {
        // The event type is not stored, so every listener receives every activity result.
        mListeners.add(listener);
    }
}
