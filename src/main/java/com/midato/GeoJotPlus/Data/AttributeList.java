package com.midato.GeoJotPlus.Data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.midato.GeoJotPlus.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A form: its file name, display name, lock flag and attributes. Each form is kept in the app's
 * files dir as "<fileName>.gseal", an XML document whose root element is
 * AttributeListPickCollection. The same element, written with user values instead of pick lists,
 * carries a photo's form data (see PhotoInfo).
 */
public class AttributeList implements Serializable {
	private static final long serialVersionUID = 5236640591513628172L;
	private static final String TAG = "AttributeList";
	private static final String EXTENSION = ".gseal";
	static final String ROOT_TAG = "AttributeListPickCollection";

	private String fileName;
	// Stays null until set, FieldMapping relies on that to build its mapping once.
	private String listName;
	private boolean locked = false;
	private ArrayList<Attribute> attributes = new ArrayList<>(0);

	public AttributeList(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Deep copy: every Attribute is cloned, so user values set on the copy don't reach src. With
	 * increment true, each AutoIncrement attribute's value gets its trailing number raised by one
	 * ("Tree 09" gives "Tree 10"), which readies the form for the next photo.
	 */
	public AttributeList(AttributeList src, boolean increment) throws CloneNotSupportedException {
		fileName = src.fileName;
		listName = src.listName;
		locked = src.locked;
		attributes = new ArrayList<>(src.attributes.size());
		for (Attribute attribute : src.attributes) {
			Attribute copy = attribute.clone();
			if (increment && Boolean.TRUE.equals(copy.getAutoIncrement())) {
				copy.setUserValue(incrementValue(copy.getUserValue()));
			}
			attributes.add(copy);
		}
	}

	// A value without trailing digits is returned unchanged. Leading zeros keep the width.
	private static String incrementValue(String value) {
		if (value == null) return null;
		int start = value.length();
		while (start > 0 && value.charAt(start - 1) >= '0' && value.charAt(start - 1) <= '9') {
			start--;
		}
		if (start == value.length()) return value;
		String digits = value.substring(start);
		StringBuilder next = new StringBuilder(new java.math.BigInteger(digits).add(java.math.BigInteger.ONE).toString());
		while (next.length() < digits.length()) {
			next.insert(0, '0');
		}
		return value.substring(0, start) + next;
	}

	@Override
	public String toString() {
		return "AttributeList{" +
				"fileName='" + fileName + '\'' +
				", attributes=" + attributes.size() +
				'}';
	}

	public ArrayList<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(ArrayList<Attribute> attributes) {
		this.attributes = attributes;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * False when any required attribute has a blank value.
	 */
	public boolean allRequiredEntered() {
		for (Attribute attribute : attributes) {
			if (Boolean.TRUE.equals(attribute.getRequired())
					&& (attribute.getUserValue() == null || attribute.getUserValue().trim().isEmpty())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The name of the first attribute with this unique id ("Memo05"), or null when none has it.
	 */
	public String getMemoName(String uniqueId) {
		for (Attribute attribute : attributes) {
			if (attribute.getUniqueId() != null && attribute.getUniqueId().equals(uniqueId)) {
				return attribute.getName();
			}
		}
		return null;
	}

	/**
	 * Loads "<fileName>.gseal". A missing or unreadable file leaves the list as it was. The list
	 * keeps the name it was read under, whatever name the document holds.
	 */
	public void readFromFile(Context context, String fileName) {
		try {
			InputStream in = new FileInputStream(getFile(context, fileName));
			try {
				Document doc = parse(in);
				if (doc != null && readFromDoc(doc)) {
					this.fileName = fileName;
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "readFromFile - " + fileName + " Error = " + e);
		}
	}

	/**
	 * Reads the first AttributeListPickCollection element of doc. Returns false, leaving the list
	 * as it was, when there is none or it can't be read. The attributes come in display order, as
	 * the screens take them by position. A form's user values start at their defaults, while a
	 * photo's document holds the values entered.
	 */
	public boolean readFromDoc(Document doc) {
		NodeList roots = doc.getElementsByTagName(ROOT_TAG);
		if (roots.getLength() == 0) return false;
		Element root = (Element) roots.item(0);

		NodeList attrNodes = root.getElementsByTagName("Attribute");
		ArrayList<Attribute> newAttributes = new ArrayList<>(attrNodes.getLength());
		try {
			for (int i = 0; i < attrNodes.getLength(); i++) {
				Element e = (Element) attrNodes.item(i);
				String defaultValue = getAttr(e, "DefaultValue", "");
				Attribute attribute = new Attribute(getAttr(e, "Name", ""), getAttr(e, "UniqueId", ""),
						Integer.valueOf(getAttr(e, "DisplayIndex", String.valueOf(i))),
						Integer.valueOf(getAttr(e, "Visible", "1")), defaultValue,
						getAttr(e, "Description", ""), "1".equals(getAttr(e, "Required")),
						"1".equals(getAttr(e, "RetainValue")), "1".equals(getAttr(e, "AutoIncrement")),
						!"0".equals(getAttr(e, "UserInput")));
				attribute.setUserValue(getAttr(e, "UserValue", defaultValue));

				NodeList valueNodes = e.getElementsByTagName("Value");
				for (int j = 0; j < valueNodes.getLength(); j++) {
					Element v = (Element) valueNodes.item(j);
					attribute.getValues().add(new Value(getAttr(v, "Name", ""),
							Integer.valueOf(getAttr(v, "DisplayIndex", String.valueOf(j)))));
				}
				newAttributes.add(attribute);
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "readFromDoc - " + fileName + " Error = " + e);
			return false;
		}
		Collections.sort(newAttributes);

		String docFileName = getAttr(root, "FileName");
		if (docFileName != null && !docFileName.isEmpty()) fileName = docFileName;
		listName = getAttr(root, "ListName");
		locked = "1".equals(getAttr(root, "Locked"));
		attributes = newAttributes;
		return true;
	}

	public void saveList(Context context) {
		saveList(context, fileName);
	}

	/**
	 * Saves the list as "<newName>.gseal", and newName becomes its file name.
	 */
	public boolean saveList(Context context, String newName) {
		fileName = newName;
		return writeFile(getFile(context, newName));
	}

	/**
	 * Saves a form document read from in (a cloud copy) under this list's file name, less any
	 * ".gseal". Nothing is saved when the stream holds no form.
	 */
	public void saveFromStream(InputStream in, Context context) {
		String name = fileName.endsWith(EXTENSION)
				? fileName.substring(0, fileName.length() - EXTENSION.length()) : fileName;
		Document doc = parse(in);
		if (doc != null && readFromDoc(doc)) {
			saveList(context, name);
		} else {
			Log.e(TAG, "saveFromStream - no form in " + fileName);
		}
	}

	/**
	 * Names of all forms in the files dir, without ".gseal", sorted.
	 */
	public static ArrayList<String> getAllLists(Context context) {
		ArrayList<String> lists = new ArrayList<>(0);
		String[] names = context.getFilesDir().list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(EXTENSION)) {
					lists.add(name.substring(0, name.length() - EXTENSION.length()));
				}
			}
		}
		Collections.sort(lists);
		return lists;
	}

	public static void copyList(Context context, String from, String to) {
		AttributeList list = new AttributeList(from);
		list.readFromFile(context, from);
		list.saveList(context, to);
	}

	public static void renameList(Context context, String from, String to) {
		copyList(context, from, to);
		if (!from.equals(to)) {
			deleteList(context, from);
		}
	}

	public static boolean deleteList(Context context, String fileName) {
		return getFile(context, fileName).delete();
	}

	/**
	 * Offers the form to other apps. Like Settings.shareSettings, the file is written to the
	 * external cache first, where the receiving app can read it.
	 */
	public static void sendList(Context context, String fileName) {
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) return;
		cacheDir.mkdirs();
		File file = new File(cacheDir, fileName + EXTENSION);
		AttributeList list = new AttributeList(fileName);
		list.readFromFile(context, fileName);
		if (list.writeFile(file)) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + EXTENSION);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			shareIntent.setType("text/xml");
			context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send)));
		}
	}

	/**
	 * Writes every form to the Downloads folder, where the Forms import looks for them.
	 */
	public static void exportAllLists(Context context) {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		for (String name : getAllLists(context)) {
			AttributeList list = new AttributeList(name);
			list.readFromFile(context, name);
			list.writeFile(new File(downloads, name + EXTENSION));
		}
	}

	/**
	 * First run: writes the form named by the DefaultList string, with a title and a comment
	 * field. No form is written when that name is empty.
	 */
	public static void writeDefaultLists(Context context) {
		String name = context.getString(R.string.DefaultList);
		if (name.isEmpty()) return;
		AttributeList list = new AttributeList(name);
		list.attributes.add(new Attribute("Title", "Title", 0, 1, "", "", false, false, false, true));
		list.attributes.add(new Attribute("Comment", "Comment", 1, 1, "", "", false, false, false, true));
		list.saveList(context);
	}

	private static File getFile(Context context, String fileName) {
		return context.getFileStreamPath(fileName + EXTENSION);
	}

	private boolean writeFile(File file) {
		try {
			FileOutputStream fileos = new FileOutputStream(file);
			try {
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(fileos, "UTF-8");
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				serializer.startDocument(null, Boolean.valueOf(true));
				writeXml(serializer, false);
				serializer.endDocument();
				serializer.flush();
			} finally {
				fileos.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "writeFile - " + file + " Error = " + e);
		}
		return false;
	}

	/**
	 * Writes the AttributeListPickCollection element. A form holds each attribute's definition
	 * and pick list; a photo (forPhoto) holds the user values instead of the pick lists.
	 */
	void writeXml(XmlSerializer serializer, boolean forPhoto) throws IOException {
		serializer.startTag(null, ROOT_TAG);
		putAttr(serializer, "FileName", fileName);
		putAttr(serializer, "ListName", listName);
		putAttr(serializer, "Locked", locked);
		for (Attribute attribute : attributes) {
			serializer.startTag(null, "Attribute");
			putAttr(serializer, "Name", attribute.getName());
			putAttr(serializer, "UniqueId", attribute.getUniqueId());
			putAttr(serializer, "DisplayIndex", attribute.getDisplayIndex());
			putAttr(serializer, "Visible", attribute.getVisible());
			putAttr(serializer, "DefaultValue", attribute.getDefaultValue());
			putAttr(serializer, "Description", attribute.getDescription());
			putAttr(serializer, "Required", attribute.getRequired());
			putAttr(serializer, "RetainValue", attribute.getRetainValue());
			putAttr(serializer, "AutoIncrement", attribute.getAutoIncrement());
			putAttr(serializer, "UserInput", attribute.getUserInput());
			if (forPhoto) {
				putAttr(serializer, "UserValue", attribute.getUserValue());
			} else if (attribute.getValues() != null) {
				for (Value value : attribute.getValues()) {
					serializer.startTag(null, "Value");
					putAttr(serializer, "Name", value.getName());
					putAttr(serializer, "DisplayIndex", value.getDisplayIndex());
					serializer.endTag(null, "Value");
				}
			}
			serializer.endTag(null, "Attribute");
		}
		serializer.endTag(null, ROOT_TAG);
	}

	/**
	 * Writes an XML attribute unless val is null. Booleans are written as "1" or "0", as in the
	 * settings file.
	 */
	static void putAttr(XmlSerializer serializer, String name, Object val) throws IOException {
		if (val instanceof Boolean) {
			val = (Boolean) val ? "1" : "0";
		}
		if (val != null) {
			serializer.attribute(null, name, String.valueOf(val));
		}
	}

	// null when the element has no such attribute
	static String getAttr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static String getAttr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	static Document parse(InputStream in) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			Log.e(TAG, "parse Error = " + e);
		}
		return null;
	}
}
