/*
 * Stand-in for ksoap2-android, which no reachable registry serves: only the members that the app
 * calls. Writes the request as a SOAP 1.1 envelope and reads the answer's body into bodyIn.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {
    static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** .NET services want the parameters in the method's namespace. */
    public boolean dotNet;
    public Object bodyIn;
    SoapObject bodyOut;

    /** The version (110 for SOAP 1.1) is taken as given: this stand-in speaks SOAP 1.1 only. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NS).append("\"><soap:Body>");
        String method = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            String name = bodyOut.propertyNames.get(i);
            xml.append('<').append(name).append('>').append(escape(String.valueOf(bodyOut.propertyValues.get(i))))
                    .append("</").append(name).append('>');
        }
        return xml.append("</").append(method).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Reads an answer's envelope: its body's first element becomes bodyIn; a Fault is thrown. */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            body = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS(ENVELOPE_NS, "Body").item(0);
        } catch (Exception e) {
            throw new IOException("not a SOAP answer", e);
        }
        Element answer = body == null ? null : firstElement(body.getFirstChild());
        if (answer == null) {
            throw new IOException("SOAP answer without a body");
        }
        if ("Fault".equals(answer.getLocalName())) {
            throw new IOException("SOAP fault: " + answer.getTextContent().trim());
        }
        bodyIn = read(answer);
    }

    private static Object read(Element element) {
        Element child = firstElement(element.getFirstChild());
        if (child == null) {
            // This stub returns a text-only element as a plain String. ksoap2 gives a
            // SoapPrimitive, so code that casts a result to SoapPrimitive works with the library
            // but fails against this stub.
            return element.getTextContent();
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = firstElement(child.getNextSibling())) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
