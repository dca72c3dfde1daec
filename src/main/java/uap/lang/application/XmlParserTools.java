/*
 * Finds localizable attribute text in chart XML files and replaces it with generated resource IDs,
 * keeping a two-way table between text and IDs that is read from and written to a key=value
 * resource file. readLangProperties seeds repeatMap (text to ID) and langListMap (ID to line) from
 * an existing file. parserLangProperties then walks the directory tree, parses each file whose
 * name is in the container list, and visits every element through pumpKeywords. Changed documents
 * are held in documentMap until saveXmlDocument writes them, and saveLangProperties writes the
 * table in first-seen order.
 */
package uap.lang.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlParserTools {

	/**
	 * Insertion-ordered map: langList remembers key order so entries can be read back by index.
	 */
	public static class StringListMap {
		private Map<String, String> langMap = new HashMap<String, String>();
		private List<String> langList = new ArrayList<String>();

		public StringListMap() {
			super();
		}

		public Map<String, String> getLangMap() {
			return langMap;
		}

		public List<String> getLangList() {
			return langList;
		}

		public void put(String key, String value) {
			// A key already mapped to a non-null value is left alone; for example, put(k,"a") then
			// put(k,"b") keeps "a" and a single list entry.
			if (langMap.get(key) == null) {
				langList.add(key);
				langMap.put(key, value);
			}
		}

		public String get(String key) {
			return langMap.get(key);
		}
		
		/**
		 * Returns null for an out-of-range index instead of throwing.
		 */
		public String get(int index) {
			if (index >= 0 && index < langList.size()) {
				return get(langList.get(index));
			}
			return null;
		}
		
		public int size() {
			return langList.size();
		}
		
		public void clear() {
			langList.clear();
			langMap.clear();
		}
	}

	/**
	 * Chooses what pumpKeywords does to each attribute: false collects new text into IDs, true
	 * refreshes values that already hold IDs.
	 */
	private boolean forceUpdate = false;

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	private String fileDirectory = "";
	private String xmlCharset = "UTF-8";
	private String langCharset = "UTF-16";
	/**
	 * A file is taken only when its name equals one name of this comma list.
	 */
	private String containers = "chartdefine.xml,chartlayout.xml,propertyrepository.xml,chartstyle.xml,charttheme.xml";
	private List<String> attributeList = new ArrayList<String>();

	private Map<String, Document> documentMap = new HashMap<String, Document>();
	/**
	 * Maps attribute text to its ID, so the same text in several elements or files shares one ID.
	 */
	private Map<String, String> repeatMap = new HashMap<String, String>();
	/**
	 * Maps each ID to its full resource line 'id=text' in first-seen order; this content becomes
	 * the resource file.
	 */
	private StringListMap langListMap = new StringListMap();

	public XmlParserTools(String directory, String attributes, String xmlCharset, String langCharset) {
		super();

		this.fileDirectory = directory;

		if (xmlCharset != null) {
			this.xmlCharset = xmlCharset;
		}

		if (langCharset != null) {
			this.langCharset = langCharset;
		}

		if (attributes != null) {
			// Names are lowercased and split on commas with any surrounding whitespace, e.g. 'Name
			// , Value' gives [name, value], so lookups match only lowercase attribute names.
			String[] arrData = attributes.toLowerCase().split("\\s*,\\s*");
			Collections.addAll(attributeList, arrData);
		}
		else {
			attributeList.add("name");
			attributeList.add("description");
			attributeList.add("type");
			attributeList.add("category");
			attributeList.add("value");
		}
	}

	/**
	 * This constructor leaves attributeList empty, so a scan made through it changes no
	 * attributes.
	 */
	public XmlParserTools(String directory) {
		super();

		this.fileDirectory = directory;

	}

	// 获得基本Map对象
	public Map<String, String> getLangMap() {
		return langListMap.getLangMap();
	}

	// 获得基本List对象
	public List<String> getLangList() {
		return langListMap.getLangList();
	}

	public boolean parserLangProperties(String containers) {
		if (containers != null) {
			// The given list replaces the built-in one and is lowercased to match the lowercased
			// file names compared in parserChartDefine.
			this.containers = containers.toLowerCase();
		}
		return parserChartDefines(this.fileDirectory);
	}

	// 解析目录下文件
	private boolean parserChartDefines(String filepath) {
		File file = new File(filepath);
		if (!file.isDirectory()) {
			return false;
		}

		File[] fileList = file.listFiles();
		if (fileList != null) {
			for (File xmlFile : fileList) {
				// Entries that are not XML files also reach the recursive call, where the
				// isDirectory check fails and they are skipped.
				if (!xmlFile.isDirectory() && xmlFile.getAbsolutePath().endsWith(".xml")) {
					parserChartDefine(xmlFile);
				}
				else {
					parserChartDefines(xmlFile.getAbsolutePath());
				}
			}

			return false;
		}

		return false;
	}

	// 解析文件
	private boolean parserChartDefine(File xmlFile) {
		try {
			// The whole path is lowercased, so file-name matching ignores case, while the
			// unchanged absolute path is still used as the save key.
			String xmlFileName = xmlFile.getAbsolutePath().toLowerCase();
			int pos = xmlFileName.lastIndexOf(File.separatorChar);
			String filename = xmlFileName.substring(pos + 1);
			if (!Arrays.asList(this.containers.split("\\s*,\\s*")).contains(filename)) {
				return true;
			}
			SAXReader saxReader = new SAXReader();
			// 不解析外部实体
			saxReader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document xmlDoc = saxReader.read(xmlFile);
			saxReader.setEncoding("utf-8");

			if (xmlDoc == null) {
				return false;
			}

			// 解析指定属性
			System.out.print(xmlFileName);

			// Only documents with at least one change are kept, and they are saved back under their
			// real absolute path.
			if (1 == pumpKeywords(xmlDoc.getRootElement())) {
				System.out.println(" (Changed Saved)");

				// 保存修改后文件
				documentMap.put(xmlFile.getAbsolutePath(), xmlDoc);
			}
			else {
				System.out.println(" (None Changed Saved)");
			}

			return true;
		} catch (DocumentException e) {
			System.out.println("xml format error：" + xmlFile.getAbsolutePath());
		}

		return false;
	}

	/**
	 * Returns 1 if this element or any descendant changed, else 0, visiting child elements
	 * depth-first. If an exception occurs partway through, it is printed, and the changes found so
	 * far still count because those edits remain in the document.
	 */
	private int pumpKeywords(Element elem) {
		// 设置根标签的名字和值
		boolean changed = false;
		try {
			for (int index = 0; index < this.attributeList.size(); index++) {
				changed |= (isForceUpdate() ? updateAttribute(elem, this.attributeList.get(index)) : collectInfo(elem, this.attributeList.get(index)));
			}

			List<Element> ls = elem.elements();
			if (ls != null && ls.size() != 0) {
				for (Element e : ls) {
					changed |= (pumpKeywords(e) == 1);
				}
			}

			return changed ? 1 : 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return changed ? 1 : 0;
	}

	// 收集汉字
	private boolean collectInfo(Element elem, String name) {
		String value = getAttributeValue(elem, name);

		// Text is taken only if it is non-empty, has no '=', neither starts nor ends with a brace,
		// and takes more bytes than characters in the default charset, which under UTF-8 means it
		// holds a non-ASCII character. Values already in {id}={text} form fail the '=' test, so a
		// second run leaves them untouched.
		if (value != null && !value.isEmpty() && value.indexOf("=") == -1 && !value.startsWith("{") && !value.endsWith("}") && value.getBytes().length != value.length()) {
			String guid = this.repeatMap.get(value);
			if (guid == null) {
				// A random UUID string has five hyphen-separated parts, which is the shape
				// updateAttribute looks for in a bare {id}.
				guid = UUID.randomUUID().toString();

				// 收集不重复汉字
				repeatMap.put(value, guid);
				// 收集用于生成资源文件语言项
				this.langListMap.put(guid, makeLangContent(guid, value));
			}

			// 标准格式：{语言资源ID}={value}
			setAttributeValue(elem, name, makeXmlResID(guid, value));

			return true;
		}

		return false;
	}

	// 设置属性
	private boolean updateAttribute(Element elem, String attriName) {
		String value = getAttributeValue(elem, attriName);

		// Handles two brace-wrapped forms: {id}={text} and a bare {id}.
		if (value != null && value.startsWith("{") && value.endsWith("}")) {
			// Removes every brace, e.g. '{a}={b}' becomes 'a=b'.
			String uuid = value.replace("{", "").replace("}", "");

			// The multi-byte test runs on the whole id=text string, so it passes only when the
			// text part holds non-ASCII characters.
			if (uuid.indexOf("=") != -1 && uuid.getBytes().length != uuid.length()) {
				String[] arrData = uuid.split("=");
				if (arrData.length == 2) {
					uuid = arrData[0];
					String resID = this.langListMap.get(uuid);
					if (resID == null) {
						return false;
					}
					// Turns the stored line 'id=text' into '{id}={text}', the same shape
					// makeXmlResID builds; a change is reported only if this differs from the
					// current value.
					resID = resID.replace("=", "}={");
					resID = "{" + resID + "}";
					
					if (resID.equals(value)) {
						return false;
					}
					
					setAttributeValue(elem, attriName, resID);
					return true;
				}

				return false;
			}

			// 只处理 {uuid}
			String[] arrData = uuid.split("-");
			// Five hyphen-separated parts matches the shape of the UUIDs generated in collectInfo.
			if (arrData.length == 5) {
				String resID = this.langListMap.get(uuid);
				if (resID != null) {
					resID = resID.replace("=", "}={");
					resID = "{" + resID + "}";
					setAttributeValue(elem, attriName, resID);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Writes each held document back to its path, attempting all of them even after a failure, and
	 * returns true only if every save succeeded.
	 */
	public boolean saveXmlDocument() {
		Set<String> keySet = this.documentMap.keySet();
		if (keySet != null) {
			boolean saved = true;
			for (String key : keySet) {
				Document doc = this.documentMap.get(key);
				saved &= saveChartDefine(key, doc);
			}
			
			return saved;
		}

		return true;
	}

	private boolean saveChartDefine(String path, Document doc) {
		try (FileOutputStream stream = new FileOutputStream(path)) {
			// Pretty printing reformats the whitespace of the whole document, and xmlCharset sets
			// both the byte encoding and the declared encoding.
			OutputFormat xmlFormat = OutputFormat.createPrettyPrint();
			xmlFormat.setEncoding(this.xmlCharset);

			XMLWriter writer = new XMLWriter(stream, xmlFormat);
			writer.write(doc);
			writer.close();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rewrites the resource file from scratch in langListMap order, one line per entry, and
	 * returns its path, or null on an I/O failure.
	 */
	public String saveLangProperties(String fileName) {
		try {
			String tmpfilename = this.fileDirectory + File.separator + fileName;
			File file = new File(tmpfilename);
			if (!file.exists()) {
				file.createNewFile();
			}

			String value;
			try (FileOutputStream stream = new FileOutputStream(file)) {
				OutputStreamWriter output = new OutputStreamWriter(stream, this.langCharset);

				for (int index = 0; index < langListMap.size(); index++) {
					value = langListMap.get(index);
					
					if (value == null) {
						System.out.println("Happend a error！");
						continue;
					}
					
					// Braces are removed anywhere in the line, including any that are inside the
					// text itself.
					output.write(value.replace("{", "").replace("}", "") + "\n");
				}

				output.close();
			}
			return tmpfilename;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Loads lines of the form id=text. A missing file counts as success with empty tables, and
	 * lines that do not split into exactly two parts are reported and skipped.
	 */
	public boolean readLangProperties(String fileName) {
		try {
			File file = new File(this.fileDirectory + File.separator + fileName);
			if (!file.exists()) {
				System.out.println("No found :" + this.fileDirectory + File.separator + fileName);
				return true;
			}

			try (FileInputStream fis = new FileInputStream(file)) {
				InputStreamReader isr = new InputStreamReader(fis, this.langCharset);

				BufferedReader br = new BufferedReader(isr);
				String line = "";
				String[] arrData = null;

				while ((line = br.readLine()) != null) {
					arrData = line.split("=");
					if (arrData.length == 2) {
						// If the same text appears under several IDs, the last ID wins in
						// repeatMap, while langListMap keeps the first line seen for each ID.
						repeatMap.put(arrData[1], arrData[0]);
						langListMap.put(arrData[0], line);
					}
					else {
						System.out.println("lost info: " + line);
					}
				}

				br.close();
				isr.close();
				fis.close();
			}

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	// 获得属性
	public static String getAttributeValue(Element elem, String attri) {
		// Returns null for a null element or a missing attribute, and callers treat that as
		// nothing to change.
		if (elem == null) {
			return null;
		}

		Attribute objAttri = elem.attribute(attri);
		if (objAttri == null) {
			return null;
		}

		// 获得属性文本
		return objAttri.getText();
	}

	// 设置属性
	public static void setAttributeValue(Element elem, String attri, String value) {
		// Only existing attributes are changed; a missing attribute is never added.
		if (elem == null) {
			return;
		}

		Attribute objAttri = elem.attribute(attri);
		if (objAttri == null) {
			return;
		}

		objAttri.setText(value);
	}

	// 生成标准语言资源对象
	private String makeXmlResID(String langID, String value) {
		// For example, ("k", "v") gives "{k}={v}", which is the form updateAttribute later parses.
		return "{" + langID + "}={" + value + "}";
	}

	// 生成语言资源对象
	private String makeLangContent(String langID, String value) {
		// For example, ("k", "v") gives "k=v", the line form that readLangProperties splits on
		// '='.
		return langID + "=" + value;
	}

}
