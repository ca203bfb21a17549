/*
 * Keeps an ArrayList of Contacts and a HashSet mirror of the same contacts, and each mutating
 * override updates both. Equality and hash come from the set alone, so two lists with the same
 * comparison keys are equal regardless of order or repeats: [A, B] equals [B, A, A]. Each add
 * casts its argument to Contact, so a non-Contact element throws ClassCastException.
 */
package com.miui.mipub.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ContactList extends ArrayList {
    private static final long serialVersionUID = 1;
    private Set mContactSet;

    public ContactList() {
        this.mContactSet = new HashSet();
    }

    public void add(int index, Object element) {
        insertContact(index, (Contact) element);
    }

    public boolean add(Object object) {
        return addContact((Contact) object);
    }

    public Object set(int index, Object element) {
        return setContact(index, (Contact) element);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ContactList other = (ContactList) o;
        return this.mContactSet.equals(other.mContactSet);
    }

    public int hashCode() {
        return this.mContactSet.hashCode();
    }

    /**
     * Collects each element's comparison key and sorts them as strings, so the result does not
     * depend on list order.
     */
    public ArrayList getSortedComparisonKeys() {
        ArrayList<String> comparisonKeys = new ArrayList();
        for (int i = 0; i < size(); i++) {
            comparisonKeys.add(((Contact) get(i)).getComparisonKey());
        }
        Collections.sort(comparisonKeys);
        return comparisonKeys;
    }

    /**
     * Example: contacts keyed "b" then "a" print as "[a,b]".
     */
    public String toString() {
        ArrayList<String> sortedComparisonKeys = getSortedComparisonKeys();
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append((String) sortedComparisonKeys.get(i));
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Swaps the replaced contact out of the set and the new one in, and returns the replaced one
     * as ArrayList.set does.
     */
    public Contact setContact(int index, Contact element) {
        Contact itemToReplace = (Contact) super.set(index, element);
        this.mContactSet.remove(itemToReplace);
        this.mContactSet.add(element);
        return itemToReplace;
    }

    public boolean addContact(Contact contact) {
        this.mContactSet.add(contact);
        return super.add(contact);
    }

    public void insertContact(int index, Contact element) {
        this.mContactSet.add(element);
        super.add(index, element);
    }

    /**
     * Adds each contact to the set first, then to the list; the return value is ArrayList's.
     */
    public boolean addAll(Collection c) {
        for (Contact contact : (Collection<Contact>) c) {
            this.mContactSet.add(contact);
        }
        return super.addAll(c);
    }

    public boolean addAll(int index, Collection c) {
        for (Contact contact : (Collection<Contact>) c) {
            this.mContactSet.add(contact);
        }
        return super.addAll(index, c);
    }

    public Contact remove(int index) {
        Contact item = (Contact) super.remove(index);
        this.mContactSet.remove(item);
        return item;
    }

    /**
     * Removes from the set by equals, so by comparison key, before removing the first equal list
     * element.
     */
    public boolean remove(Object o) {
        this.mContactSet.remove(o);
        return super.remove(o);
    }

    public void clear() {
        this.mContactSet.clear();
        super.clear();
    }

    public boolean removeAll(Collection c) {
        this.mContactSet.removeAll(c);
        return super.removeAll(c);
    }
}
