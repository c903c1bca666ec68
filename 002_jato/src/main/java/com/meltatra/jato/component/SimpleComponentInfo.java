/*
 * Gives a default component info that reports no descriptor, properties, event handlers or
 * methods, and that loads and caches icon images. Images come from class resources loaded under a
 * privileged action. They are kept per instance and in static maps keyed by the concrete class
 * name, so later instances of the same class reuse the first image loaded. getIcon returns only
 * images that the protected icon getters have already loaded. A static helper reads localized
 * strings from a Bundle in the class's package.
 */
package com.meltatra.jato.component;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class SimpleComponentInfo implements ComponentInfo {
	/**
	 * Checks the instance field, then the shared cache, then loads. A failed load is not cached,
	 * so it is retried on every call. Because the cache key is the class name, iconName matters
	 * only until the first successful load for that class.
	 */
	protected synchronized Image getIconColor16(final String iconName) {
		if (iconColor16 == null) {
			Image cachedImage = (Image) iconColor16Cache.get(getClass().getName());
			if (cachedImage == null) {
				iconColor16 = loadImage(iconName);
				if (iconColor16 != null) {
					iconColor16Cache.put(getClass().getName(), iconColor16);
				}
			} else {
				iconColor16 = cachedImage;
			}
		}
		return iconColor16;
	}

	protected synchronized Image getIconColor32(final String iconName) {
		if (iconColor32 == null) {
			Image cachedImage = (Image) iconColor32Cache.get(getClass().getName());
			if (cachedImage == null) {
				iconColor32 = loadImage(iconName);
				if (iconColor32 != null) {
					iconColor32Cache.put(getClass().getName(), iconColor32);
				}
			} else {
				iconColor32 = cachedImage;
			}
		}
		return iconColor32;
	}

	public ComponentDescriptor getComponentDescriptor() {
		return null;
	}

	/**
	 * Returns this when it is an instance of type, otherwise null; a null type also gives null.
	 */
	public ComponentInfo getAsType(Class type) {
		if (type == null) {
			return null;
		}
		if (type.isInstance(this)) {
			return this;
		} else {
			return null;
		}
	}

	public ConfigPropertyDescriptor[] getConfigPropertyDescriptors() {
		return new ConfigPropertyDescriptor[0];
	}

	/**
	 * Type 1 returns iconColor16 and type 2 returns iconColor32; any other value gives null. Both
	 * stay null until getIconColor16 or getIconColor32 has loaded them.
	 */
	public Image getIcon(int iconType) {
		Image i = null;
		switch (iconType) {
		case 1: {
			i = iconColor16;
			break;
		}
		case 2: {
			i = iconColor32;
			break;
		}
		}
		return i;
	}

	public EventHandlerDescriptor[] getEventHandlerDescriptors() {
		return new EventHandlerDescriptor[0];
	}

	public ComponentMethodDescriptor[] getComponentMethodDescriptors() {
		return new ComponentMethodDescriptor[0];
	}

	@SuppressWarnings("unchecked")
	public Image loadImage(final String iconName) {
		return loadImage(getClass(), iconName);
	}

	@SuppressWarnings("unchecked")
	public static Image loadImage(final Class clazz, final String iconName) {
		try {
			Object imageContent = null;
			final PrivilegedAction action = new PrivilegedAction() {
				public Object run() {
					URL iconUrl = clazz.getResource(iconName);
					if (iconUrl == null) {
						return null;
					}
					try {
						return iconUrl.getContent();
					} catch (IOException e) {
						return null;
					}
				}
			};
			imageContent = AccessController.doPrivileged(action);
			if (imageContent == null) {
				return null;
			}
			Toolkit toolkit = Toolkit.getDefaultToolkit();

			javax.swing.ImageIcon icon = new javax.swing.ImageIcon(toolkit.createImage((ImageProducer) imageContent));
			return icon.getImage();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * For a class a.b.Widget this looks up the bundle a.b.Bundle using the default locale and the
	 * class's own loader; a class with no package uses plain Bundle. Returns null for a null class
	 * or name, and defaultValue when the bundle or the key is missing.
	 */
	public static String getResourceString(final Class clazz, final String name, final String defaultValue) {
		if (clazz == null || name == null) {
			return null;
		}
		String packageName = clazz.getName();
		int lastDotPostion = packageName.lastIndexOf('.');
		if (lastDotPostion != -1) {
			packageName = packageName.substring(0, lastDotPostion);
		}
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(new StringBuffer().append(packageName).append(".Bundle").toString(), Locale.getDefault(), clazz.getClassLoader());
			return bundle.getString(name);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}

	/**
	 * Shared by all instances and wrapped for synchronized access, because the synchronized
	 * instance methods lock only their own object.
	 */
	private static Map iconColor16Cache = Collections.synchronizedMap(new HashMap());
	private static Map iconColor32Cache = Collections.synchronizedMap(new HashMap());
	private Image iconColor16;
	private Image iconColor32;
}
