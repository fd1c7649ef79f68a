/*
 * DOM helpers for the configuration XML, used to read attributes and walk direct element children.
 */
package com.tellafen.crypto.imp.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取配置xml的工具
 */
public class ConfigUtil {
	/**
	 * 元素的属性值，没有该属性时为null
	 */
	public static String getAttribute(Element element, String name) {
		// DOM getAttribute returns an empty string for a missing attribute, so hasAttribute is
		// checked first.
		if (!element.hasAttribute(name)) {
			return null;
		}
		return element.getAttribute(name);
	}

	/**
	 * 第一个名为name的子元素，没有时为null
	 */
	public static Element childElement(Element element, String name) {
		for (Element e : childElements(element)) {
			if (e.getTagName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	public static List<Element> childElements(Node node) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Skips text, whitespace and comment nodes; nested descendants are not included, and
			// order follows the document.
			if (nodes.item(i) instanceof Element) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}
}
