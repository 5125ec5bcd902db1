/*
 * Reads the EAS domain.xml once, when INSTANCE is created at class initialization, and keeps an
 * "ip:port" Member for each cluster member's app-server HTTP port. The constructor builds the file
 * path from the EAS_HOME system property, reads the file into one string and passes it to
 * initMembers, which fills the shared list. A read or parse failure is logged as a warning,
 * leaving the list empty or partly filled instead of failing class loading.
 */
package kd.isc.connector.eas;

import com.kingdee.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.misc.FileUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EASConfig {

	/**
	 * Holds one member address in "ip:port" form, as built by initMembers.
	 */
	public static class Member{
		private String httpUrl;

		public Member(String httpUrl) {
			this.httpUrl = httpUrl;
		}

		public String getHttpUrl() {
			return httpUrl;
		}
		
	}
	
	private List<Member> members = new ArrayList<Member>();

	private EASConfig() {
		String path = System.getProperty("EAS_HOME") + File.separator + "admin" + File.separator + "config"
				+ File.separator + "domain.xml";
		FileUtil.checkFilePath(path);
		FileReader in;
		try {
			in = new FileReader(path);
		} catch (Throwable e) {
			EasContext.getErrLogger().warn("读取domain.xml时异常，原因：" + e.getMessage(), e);
			// Without a reader there is nothing to parse, so the member list stays empty.
			return;
		}

		BufferedReader reader = new BufferedReader(in);
		String line = null;
		StringBuilder content = new StringBuilder();
		try {
			// Lines are joined without separators, so line breaks are dropped before parsing.
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
			initMembers(content);
		} catch (Throwable e) {
			EasContext.getErrLogger().warn("加载解析domain.xml时异常，原因：" + e.getMessage(), e);
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				EasContext.getErrLogger().warn("关闭BufferedReader时异常，原因：" + e.getMessage(), e);
			}
		}

	}

	@SuppressWarnings("unchecked")
	private void initMembers(StringBuilder content) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setIncludeExternalDTDDeclarations(false);
		// Do not resolve external entities; a parser without these features keeps its defaults
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// feature not supported by the parser
		}
		try {
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// feature not supported by the parser
		}
		Document doc = reader.read(new StringReader(content.toString()));
		List<Element> list = doc.selectNodes("domain/clustermanager/eascluster/members");
		// Without a members element there are no entries, so the list stays empty.
		if (list == null || list.size() <= 0) {
			return;
		}

		// Only the first matching members element is read.
		Element el = list.get(0);
		List<Element> members = (List<Element>) el.elements();
		for (Element member : members) {
			String node = member.attribute("node").getValue();
			if(StringUtils.isEmpty(node)) {
				continue;
			}
			String ip = node.substring(0, node.indexOf(":"));
			String appServerHttpPort = member.attribute("appServerHttpPort").getValue();

			this.members.add(new Member(ip + ":" + appServerHttpPort));
		}
	}

	/**
	 * Returns the internal list itself, so callers share it.
	 */
	public List<Member> getEasMembers() {
		return this.members;
	}

	public static EASConfig INSTANCE = new EASConfig();
}
