package uk.org.galrivio.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.org.galrivio.player.LayoutParams;

/**
 * The options of a region or media, read from the Layout file: each child element of
 * <options> and <raw> is one option, named by its tag.
 */
public class MediaOptions {
    private final HashMap<String, String> options = new HashMap<>();

    /**
     * The region's own options, from the <options> elements that are not a media's.
     */
    public static MediaOptions fromOptions(NodeList optionsNodes) {
        MediaOptions mediaOptions = new MediaOptions();
        for (int i = 0; i < optionsNodes.getLength(); i++) {
            Node node = optionsNodes.item(i);
            if (!node.getParentNode().getNodeName().equals("media"))
                mediaOptions.addChildren(node.getChildNodes());
        }
        return mediaOptions;
    }

    public static MediaOptions fromOptionsAndRaw(NodeList options, NodeList raw) {
        MediaOptions mediaOptions = new MediaOptions();
        mediaOptions.addChildren(options);
        mediaOptions.addChildren(raw);
        return mediaOptions;
    }

    /**
     * One set of options for each node, such as an <audio> node: its children and their
     * attributes.
     */
    public static List<MediaOptions> listFromNodes(NodeList nodes) {
        List<MediaOptions> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            MediaOptions mediaOptions = new MediaOptions();
            NodeList children = nodes.item(i).getChildNodes();
            mediaOptions.addChildren(children);
            for (int j = 0; j < children.getLength(); j++) {
                NamedNodeMap attributes = children.item(j).getAttributes();
                for (int k = 0; attributes != null && k < attributes.getLength(); k++)
                    mediaOptions.set(attributes.item(k).getNodeName(), attributes.item(k).getNodeValue());
            }
            list.add(mediaOptions);
        }
        return list;
    }

    private void addChildren(NodeList children) {
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element)
                set(children.item(i).getNodeName(), children.item(i).getTextContent());
        }
    }

    public void set(String key, String value) {
        options.put(key, value);
    }

    public boolean has(String key) {
        return options.containsKey(key);
    }

    public String getOption(String key, String defaultValue) {
        String value = options.get(key);
        return (value == null) ? defaultValue : value;
    }

    public String getValue(String key) {
        return getOption(key, "");
    }

    /**
     * True when the option is set to anything but "0" or "false", such as "1" or "fadeIn".
     */
    public boolean getBoolean(String key) {
        String value = getValue(key);
        return !value.isEmpty() && !value.equals("0") && !value.equalsIgnoreCase("false");
    }

    public void release() {
        options.clear();
    }

    /**
     * The transition named by the option typeKey ("fade..." or "fly..."), over the duration option
     * in milliseconds, flying to or from the direction option (N, E, S or W) of the area. transIn
     * comes in to the rect "to" when given; other keys go out.
     */
    public AnimatorSet createAnimator(LayoutParams area, View view, LayoutParams to, String typeKey, String durationKey, String directionKey) {
        boolean in = typeKey.equals("transIn");
        if (to != null)
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(to.width, to.height, to.left, to.top));

        Animator animator;
        if (getValue(typeKey).toLowerCase().startsWith("fly")) {
            String direction = getOption(directionKey, "W");
            boolean vertical = direction.equals("N") || direction.equals("S");
            float distance = vertical ? area.height : area.width;
            if (direction.equals("N") || direction.equals("W"))
                distance = -distance;
            String property = vertical ? "translationY" : "translationX";
            animator = in ? ObjectAnimator.ofFloat(view, property, distance, 0) : ObjectAnimator.ofFloat(view, property, 0, distance);
        } else {
            animator = in ? ObjectAnimator.ofFloat(view, "alpha", 0, 1) : ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        }

        AnimatorSet set = new AnimatorSet();
        set.setDuration(Long.parseLong(getOption(durationKey, "1000")));
        set.play(animator);
        return set;
    }
}
