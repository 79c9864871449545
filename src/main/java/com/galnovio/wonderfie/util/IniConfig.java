/*
 * Parses INI-style text into a map from section name to Properties. A trimmed line like [name]
 * switches sections, and a repeated header reuses its Properties, so keys merge. A line with '='
 * splits at the first '=' with no trimming, so "a = b" maps "a " to " b"; such lines before any
 * header, and all other lines, are ignored.
 */
package com.galnovio.wonderfie.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public final class IniConfig {
    protected HashMap<String, Properties> sections = new HashMap<>();
	private transient Properties currentProps;
	private transient String currentSection;

	public IniConfig() {}

	public final void load(InputStream inputStream) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		// Reset so a second load starts outside any section, while sections from earlier loads are
		// kept and merged.
		currentProps = null;
		currentSection = null;
		try {
			parseLines(reader);
		} finally {
			reader.close();
		}
	}

	private void parseLines(BufferedReader reader) throws IOException {
		while (true) {
			String line = reader.readLine();
			if (line == null)
				break;
			line = line.trim();
			if (line.matches("\\[.*\\]")) {
				currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
				if (sections.containsKey(currentSection)){
					currentProps = sections.get(currentSection);
				} else {
					currentProps = new Properties();
				}
				sections.put(currentSection, currentProps);
			} else if (line.matches(".*=.*")) {
				if (currentProps != null) {
				    int i = line.indexOf('=');
				    String name = line.substring(0, i);
				    String value = line.substring(i + 1);
					currentProps.setProperty(name, value);
				}
			}
		}
	}

	public final String getValue(String section, String name) {
		Properties p = (Properties) sections.get(section);
		if (p == null)
			return null;
		String value = p.getProperty(name);
		return value;
	}
	
	public final Properties getSection(String name) {
		Properties section = sections.get(name);
		if (section == null){
			return null;
		} else {
			return section;
		}
	}
}
