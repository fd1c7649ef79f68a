/*
 * Keeps certificate objects in insertion order in a LinkedList, with add, remove, iteration and
 * indexed access. Both filling constructors copy the given elements in order.
 */
package com.tellafen.pki;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * 封装的证书数组，是一个Cert对象的数组
 *
 */
public class CertBases {

	/**
	 * get casts elements to Cert, so every stored element must be a Cert or get throws
	 * ClassCastException.
	 */
	LinkedList ll = new LinkedList();

	public CertBases() {
	}

	public CertBases(CertBase[] cs) {
		for (int i = 0; i < cs.length; i++) {
			ll.add(cs[i]);
		}
	}

	public CertBases(Collection cs) {
		for (Iterator i = cs.iterator(); i.hasNext();) {
			ll.add(i.next());
		}
	}

	public void add(CertBase c) {
		ll.add(c);
	}

	public void add(int index, CertBase c) {
		ll.add(index, c);
	}

	/**
	 * Uses equals and removes only the first matching element.
	 */
	public void remove(CertBase c) {
		ll.remove(c);
	}

	public Iterator iterator() {
		return ll.iterator();
	}

	public ListIterator listIterator() {
		return ll.listIterator();
	}

	public Cert get(int index) {
		return (Cert) ll.get(index);
	}

	public int size() {
		return ll.size();
	}
}
