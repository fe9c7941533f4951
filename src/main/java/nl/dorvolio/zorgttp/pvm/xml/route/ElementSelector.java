/*
 * Decides whether a start element matches a simple slash-separated path expression. The
 * constructor parses the expression once into an Acceptor. "*" accepts anything, and a single
 * relative name compares the full QName. Anything else is matched step by step by XPathMatch
 * against the ancestors list, which runs from the root down to the direct parent. A leading "//",
 * or no leading slash, makes the match relative, and a single leading "/" anchors it at the root.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.StartElement;

class ElementSelector{

	private Acceptor acceptor;
	
	public ElementSelector(String expr) {
		boolean relative = true;
		if(expr.startsWith("//")) {
			expr = expr.substring(2);
		} else if(expr.startsWith("/")) {
			relative = false;
			expr = expr.substring(1);
		}
		if("*".equals(expr)){
			acceptor = new AcceptAll();
		} else {
			String[] nodes = expr.split("/");
			// "a" compares the whole QName, so a namespaced element does not match, while "/a"
			// goes to XPathMatch, which compares local names only and requires a at the root.
			if(nodes.length==1 && relative) {
				acceptor = new EqualQName(nodes[0]);
			} else {
				acceptor = new XPathMatch(nodes, relative);
			}
		}
	}

	public boolean accept(StartElement node, List<StartElement> ancestors) {
		return acceptor.accept(node, ancestors);
	}
	
	private static class Acceptor{
		
		public boolean accept(StartElement node, List<StartElement> ancestors) {
			return false;
		}
		
	}
	
	private static class AcceptAll extends Acceptor{
		
		public boolean accept(StartElement node, List<StartElement> ancestors) {
			return true;
		}
		
	}
	
	private static class EqualQName extends Acceptor{
		
		private final QName tag;
		
		public EqualQName(String localname) {
			this(new QName(localname));
		}
		
		public EqualQName(QName n) {
			tag = n;
		}

		public boolean accept(StartElement node, List<StartElement> ancestors) {
			return tag.equals(node.getName());
		}
		
	}

	private static class XPathMatch extends Acceptor{

		String[] names;
		boolean fromRoot;
		
		public XPathMatch(String[] nodes, boolean relative) {
			names = nodes;
			fromRoot = !relative;
		}

		@Override
		public boolean accept(StartElement node, List<StartElement> ancestors) {
			// The last step must match the node's own local name or be "*" before any ancestor is
			// looked at.
			if(names[names.length-1].equals("*") || node.getName().getLocalPart().equals(names[names.length-1])) {
				int matchCount = 1;
				List<StartElement> x = new ArrayList<StartElement>(ancestors);
				Collections.reverse(x);
				
				// One step: an absolute expression matches only an element with no ancestors.
				if(matchCount==names.length)
					return fromRoot ? ancestors.size()==0 : true;
				
				// Walks the ancestors from the nearest one outward, each against the step before.
				// Example "/a/b/c" on c with ancestors [a, b]: b matches names[1], a matches
				// names[0], matchCount reaches 3 and x.size() is 2, so true; with ancestors [r, a,
				// b] only the relative form matches.
				for(StartElement a: x) {
					if(matchCount<names.length) {
						String toMatch = names[names.length-matchCount-1];
						if(!toMatch.equals("*") &&
								!a.getName().getLocalPart().equals(toMatch))
							return false;
						matchCount++;
					}
					// the ancestors do not include the node itself
					if(matchCount==names.length)
						return fromRoot ? x.size()==matchCount-1 : true;
				}
			}
			// Reached when the last step does not match, or when the ancestors run out before
			// every step has matched.
			return false;
		}
		
	}
}
