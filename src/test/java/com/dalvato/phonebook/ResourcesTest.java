/*
 * Checks the code's resource references against the built resource table. It scans the Java
 * sources under src/main/java and stubs for references such as R.string.name, reads each one's id
 * from the app's R class by reflection, and checks that the id resolves to that same package, type
 * and name. All mismatches are gathered into one failure message. A second test checks that every
 * styleable array lists attributes of the app's own package.
 */
package com.dalvato.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.Resources;

/**
 * Every resource that the code names is in the built resource table, under its R.java id.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * The lookbehind skips qualified references such as android.R.string.x. Only the listed
	 * resource types are collected.
	 */
	private static final Pattern REFERENCE = Pattern.compile("(?<![\\w.])R\\.(anim|array|color|drawable|id|layout|string|style)\\.(\\w+)");

	@Test
	public void everyNamedResourceSitsUnderItsId() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		List<String> wrong = new ArrayList<String>();
		for (String reference : namedResources()) {
			String[] parts = reference.split("\\.");
			// If R has no such field, NoSuchFieldException fails the test.
			Field field = Class.forName("com.dalvato.phonebook.R$" + parts[0]).getField(parts[1]);
			int id = field.getInt(null);
			String expected = "com.dalvato.phonebook:" + parts[0] + "/" + parts[1];
			try {
				String name = resources.getResourceName(id);
				// Dots in a resource's entry name become underscores in the R field name, so a
				// style named A.B is compared as A_B.
				if (!(resources.getResourcePackageName(id) + ":" + resources.getResourceTypeName(id) + "/"
						+ resources.getResourceEntryName(id).replace('.', '_')).equals(expected)) {
					wrong.add(expected + " -> " + name);
				}
			} catch (Resources.NotFoundException e) {
				wrong.add(expected + " missing");
			}
		}
		// Uses the list of wrong entries as the message, so one run reports all of them.
		assertEquals(wrong.toString(), 0, wrong.size());
	}

	@Test
	public void styleableArraysReadAttributesDeclaredInTheTable() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		for (Field field : R.styleable.class.getFields()) {
			// Only int[] fields are attribute arrays; the int index fields are skipped.
			if (field.getType() == int[].class) {
				for (int attr : (int[]) field.get(null)) {
					assertTrue(field.getName(), resources.getResourceName(attr).startsWith("com.dalvato.phonebook:attr/"));
				}
			}
		}
	}

	private static TreeSet<String> namedResources() throws IOException {
		// A TreeSet drops duplicate references found across files and keeps them in order.
		TreeSet<String> references = new TreeSet<String>();
		// Paths are relative to the working directory the tests run in.
		for (String root : new String[] { "src/main/java", "stubs" }) {
			try (Stream<Path> files = Files.walk(Paths.get(root))) {
				for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
					// R.java is skipped, because its own field declarations are not references.
					if (file.endsWith("R.java")) {
						continue;
					}
					Matcher matcher = REFERENCE.matcher(new String(Files.readAllBytes(file), "UTF-8"));
					while (matcher.find()) {
						references.add(matcher.group(1) + "." + matcher.group(2));
					}
				}
			}
		}
		return references;
	}
}
