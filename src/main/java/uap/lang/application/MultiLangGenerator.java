/*
 * Reads a key=value configuration file named by the single command-line argument and runs an
 * XmlParserTools pass from it. The existing language resource file is loaded first, then matching
 * XML files under the configured directory are scanned and rewritten, and finally, unless
 * force-update is set, the resource file is written back. The order matters because loading the
 * resource file fills the lookup tables that both the scan and the final save rely on. Progress
 * and results go to standard output, and I/O exceptions are printed rather than rethrown.
 */
package uap.lang.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MultiLangGenerator {

	public static void main(String[] args) {
		String directory = null;
		String attributes = null;
		String xmlCharset = null;
		String langCharset = null;
		String langFileName = null;
		String includeFiles = null;
		boolean bForceUpdate = false;

		System.out.println("---------------------multi-langueage maker------------------");
		// 1. 参数检查
		if (args.length != 1) {
			// With any argument count other than one, the arguments are echoed back and the
			// program exits without doing any work.
			for (int index = 0; index < args.length; index++) {
				System.out.print(args[index] + " ");
			}
			return;
		}

		String cfgFile = args[0];
		File file = new File(cfgFile);

		if (!file.exists()) {
			System.out.println(cfgFile + "(file is not exist)");
			return;
		}

		try {

			System.out.println("---------------------setting config------------------");

			Map<String, String> cfgKeyValue = new HashMap<String, String>();
			// The config file is read in the platform default charset, unlike the resource file,
			// which uses language-encoding.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			String[] keyvalues = null;

			while ((line = br.readLine()) != null) {
				System.out.println(line);

				if (line.startsWith("#")) {
					continue;
				}

				// Splitting on '=' means a value that itself contains '=' gives more than two
				// parts, so that line is ignored, as are blank lines.
				keyvalues = line.split("=");
				if (keyvalues.length != 2) {
					continue;
				}

				// Keys are lowercased; values, such as paths and file names, are kept as written.
				cfgKeyValue.put(keyvalues[0].trim().toLowerCase(), keyvalues[1].trim());
			}

			br.close();
			isr.close();

			// A missing key stays null; XmlParserTools then falls back to its own defaults for
			// attributes and charsets, and a null include-files keeps its built-in file list.
			directory = cfgKeyValue.get("directory-path");
			attributes = cfgKeyValue.get("attribute-sets");
			xmlCharset = cfgKeyValue.get("xml-encoding");
			langCharset = cfgKeyValue.get("language-encoding");
			langFileName = cfgKeyValue.get("language-name");
			includeFiles = cfgKeyValue.get("include-files");
			String forceUpdate = cfgKeyValue.get("force-update");

			if (forceUpdate != null) {
				// parseBoolean treats anything other than 'true' in any letter case as false.
				bForceUpdate = Boolean.parseBoolean(forceUpdate);
			}

			System.out.println("---------------------log out put------------------");

			XmlParserTools parserTools = new XmlParserTools(directory, attributes, xmlCharset, langCharset);

			// readLangProperties also returns true when the resource file does not exist yet, so a
			// first run starts from empty tables.
			if (parserTools.readLangProperties(langFileName)) {
				// 设置强制更新标记
				parserTools.setForceUpdate(bForceUpdate);
				// 分析Chart xml 文件
				parserTools.parserLangProperties(includeFiles);
				// 保存修改后XML文件
				boolean saved = parserTools.saveXmlDocument();

				// 强制更新模式不生成多语言资源文件
				if (!parserTools.isForceUpdate()) {
					// 保存多语言资源文件
					saved &= parserTools.saveLangProperties(langFileName) != null;

					System.out.println("----------------------------------------------");
					System.out.println("language resource file: " + directory + File.separator + langFileName);
					System.out.println("----------------------------------------------");
					System.out.println(saved ? "Make Success！" : "Make Failed！");
				}
				else {
					// In force-update mode only the XML files are rewritten, so success is judged
					// on those saves alone.
					System.out.println(saved ? "---------------------All Xml File Updated!------------------" : "Make Failed！");
				}
			}
			else {
				System.out.println("Make Failed！");
			}

			System.out.println("---------------------completed------------------");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
