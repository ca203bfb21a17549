// Stand-in for the vendor push SDK's XMPP extension element: name, namespace, attributes, text and
// children, written as XML and kept in a Bundle.
package com.xiaomi.smack.packet;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b {

    private final String name;
    private final String namespace;
    private final List<String> attributeNames = new ArrayList<>();
    private final List<String> attributeValues = new ArrayList<>();
    private final List<b> children = new ArrayList<>();
    private String text;

    public b(String name, String namespace, String[] names, String[] values) {
        this(name, namespace, names == null ? null : Arrays.asList(names), values == null ? null : Arrays.asList(values));
    }

    public b(String name, String namespace, List<String> names, List<String> values) {
        this.name = name;
        this.namespace = namespace;
        if (names != null) {
            attributeNames.addAll(names);
            attributeValues.addAll(values);
        }
    }

    public String getElementName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getAttributeValue(String attribute) {
        int index = attributeNames.indexOf(attribute);
        return index < 0 ? null : attributeValues.get(index);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Appends a child element. */
    public void a(b child) {
        children.add(child);
    }

    /** The first child element with this name, or null. */
    public b bq(String childName) {
        for (b child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public List<b> getChildren() {
        return children;
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder("<").append(name);
        if (namespace != null && !namespace.isEmpty()) {
            xml.append(" xmlns=\"").append(h.escape(namespace)).append('"');
        }
        for (int k = 0; k < attributeNames.size(); k++) {
            if (attributeValues.get(k) != null) {
                xml.append(' ').append(attributeNames.get(k)).append("=\"").append(h.escape(attributeValues.get(k))).append('"');
            }
        }
        if (text == null && children.isEmpty()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        if (text != null) {
            xml.append(h.escape(text));
        }
        for (b child : children) {
            xml.append(child.toXML());
        }
        return xml.append("</").append(name).append('>').toString();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("ext_ele_name", name);
        bundle.putString("ext_ns", namespace);
        bundle.putString("ext_text", text);
        bundle.putStringArray("attr_names", attributeNames.toArray(new String[0]));
        bundle.putStringArray("attr_values", attributeValues.toArray(new String[0]));
        Parcelable[] kids = new Parcelable[children.size()];
        for (int k = 0; k < kids.length; k++) {
            kids[k] = children.get(k).toBundle();
        }
        bundle.putParcelableArray("children", kids);
        return bundle;
    }

    public static b fromBundle(Bundle bundle) {
        b ext = new b(bundle.getString("ext_ele_name"), bundle.getString("ext_ns"),
                bundle.getStringArray("attr_names"), bundle.getStringArray("attr_values"));
        ext.text = bundle.getString("ext_text");
        Parcelable[] kids = bundle.getParcelableArray("children");
        if (kids != null) {
            for (Parcelable kid : kids) {
                ext.children.add(fromBundle((Bundle) kid));
            }
        }
        return ext;
    }

    @Override
    public String toString() {
        return toXML();
    }
}
