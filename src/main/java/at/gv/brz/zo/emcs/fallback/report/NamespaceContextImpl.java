package at.gv.brz.zo.emcs.fallback.report;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context over the prefixes bound with addNamespace. A null prefix or namespace may be
 * bound; an unbound prefix resolves to no namespace.
 */
public class NamespaceContextImpl implements NamespaceContext {

    private final Map<String, String> namespaces = new HashMap<>();

    public void addNamespace(String prefix, String namespaceURI) {
        namespaces.put(prefix, namespaceURI);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        String namespaceURI = namespaces.get(prefix);
        return namespaceURI == null ? XMLConstants.NULL_NS_URI : namespaceURI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        return namespaces.keySet().stream()
                .filter(prefix -> prefix != null && namespaceURI.equals(namespaces.get(prefix)))
                .iterator();
    }
}
