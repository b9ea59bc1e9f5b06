/*
 * Robolectric tests for forms: they save an AttributeList, copy, rename and delete it through the
 * static file helpers, read one from an XML DOM, and check how Settings carries a last-used value
 * into the next photo. Each test writes its own forms, so none relies on another's files.
 */
package com.midato.GeoJotPlus.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.midato.GeoJotPlus.Tools.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class AttributeListTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void formIsSavedCopiedRenamedAndDeleted() {
		// The & in a value and the newline and quotes in the description check that escaping
		// survives the save and the read.
		ArrayList<Value> species = new ArrayList<>(Arrays.asList(new Value("Oak", 0), new Value("Ash & Elm", 1)));
		AttributeList form = new AttributeList("Trees");
		form.getAttributes().add(new Attribute("Species", "Memo01", 0, "Oak", "Tree\n\"kind\"",
				true, false, false, false, species));
		form.saveList(context);

		AttributeList.copyList(context, "Trees", "Shrubs");
		AttributeList.renameList(context, "Trees", "Forest");
		// After the copy and the rename, Trees is gone and both new names are listed.
		assertEquals(Arrays.asList("Forest", "Shrubs"), AttributeList.getAllLists(context));

		AttributeList read = new AttributeList("Forest");
		read.readFromFile(context, "Forest");
		Attribute attribute = read.getAttributes().get(0);
		assertEquals("Forest", read.getFileName());
		assertEquals("Memo01", attribute.getUniqueId());
		assertEquals("Oak", attribute.getUserValue());
		assertEquals("Tree\n\"kind\"", attribute.getDescription());
		assertTrue(attribute.getRequired());
		assertFalse(attribute.getUserInput());
		assertEquals(species, attribute.getValues());

		AttributeList.deleteList(context, "Shrubs");
		assertEquals(Collections.singletonList("Forest"), AttributeList.getAllLists(context));
	}

	@Test
	public void readsFormDocument() throws Exception {
		AttributeList list = new AttributeList("New Form");
		// The name and locked flag come from the document, so FileName Survey replaces the
		// constructor's name.
		assertTrue(list.readFromDoc(parse("<AttributeListPickCollection FileName='Survey' Locked='1'>"
				+ "<Attribute Name='Plot' UniqueId='Memo02' DefaultValue='A1' Required='1'/>"
				+ "</AttributeListPickCollection>")));
		assertEquals("Survey", list.getFileName());
		assertTrue(list.isLocked());
		assertEquals("Plot", list.getMemoName("Memo02"));
		// The default value A1 counts as entered; a value of just a space does not.
		assertTrue(list.allRequiredEntered());
		list.getAttributes().get(0).setUserValue(" ");
		assertFalse(list.allRequiredEntered());

		// A document whose root is another element is refused.
		assertFalse(new AttributeList("x").readFromDoc(parse("<Other/>")));
	}

	@Test
	public void nextPhotoIncrementsAutoIncrementValues() throws Exception {
		Settings.context = context;
		AttributeList form = new AttributeList("Plots");
		form.getAttributes().add(new Attribute("Plot", "Memo01", 0, 1, "", "", false, false, true, true));
		form.saveList(context);
		// A copy of the form, filled in as if from the last photo and stored as the last-used list
		// for Plots.
		AttributeList used = new AttributeList(form, false);
		used.getAttributes().get(0).setUserValue("P-09");
		Settings.addLastList("Plots", used);

		// true keeps the last value as it was; false advances the auto increment field, P-09
		// becoming P-10.
		Settings.setPhotoList(context, "Plots", true);
		assertEquals("P-09", Settings.curAttrList.getAttributes().get(0).getUserValue());
		Settings.setPhotoList(context, "Plots", false);
		assertEquals("P-10", Settings.curAttrList.getAttributes().get(0).getUserValue());
	}

	/**
	 * Parses an XML string, as UTF-8 bytes, into a DOM for readFromDoc.
	 */
	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
