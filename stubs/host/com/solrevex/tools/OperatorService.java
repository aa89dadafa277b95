/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates operators by key from the extension's operator registration.
 */
public final class OperatorService {

	private static final String OPERATORS_RESOURCE = "/com/solrevex/extension/sharepoint/resources/OperatorsSharePoint.xml";

	private OperatorService() {
	}

	public static Operator createOperator(String key) throws Exception {
		try (InputStream in = OperatorService.class.getResourceAsStream(OPERATORS_RESOURCE)) {
			NodeList operators = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("operator");
			for (int i = 0; i < operators.getLength(); i++) {
				Element operator = (Element) operators.item(i);
				if (key.equals(text(operator, "key"))) {
					return (Operator) Class.forName(text(operator, "class"))
							.getConstructor(OperatorDescription.class).newInstance(new OperatorDescription(key));
				}
			}
		}
		throw new IllegalArgumentException("No operator registered under " + key);
	}

	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
