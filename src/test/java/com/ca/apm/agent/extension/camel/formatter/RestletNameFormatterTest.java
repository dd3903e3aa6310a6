/*
 * Checks RestletNameFormatter's {RestUrl}: the request's original reference identifier with its
 * host identifier taken off. The nested Reference and Request classes give only the getters that
 * the formatter calls. The placeholder is filled only when the call has two arguments.
 */
package com.ca.apm.agent.extension.camel.formatter;

import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;

import org.junit.Test;

public class RestletNameFormatterTest {

	/** Restlet is not served: the parts of its Request and Reference that the formatter calls. */
	public static class Reference {
		private final String identifier;
		private final String hostIdentifier;

		Reference(String identifier, String hostIdentifier) {
			this.identifier = identifier;
			this.hostIdentifier = hostIdentifier;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getHostIdentifier() {
			return hostIdentifier;
		}
	}

	public static class Request {
		private final Reference originalRef;

		Request(Reference originalRef) {
			this.originalRef = originalRef;
		}

		public Reference getOriginalRef() {
			return originalRef;
		}
	}

	@Test
	public void restUrlIsTheOriginalReferenceLessItsHost() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		RestletNameFormatter formatter = new RestletNameFormatter(agent);
		Request request = new Request(new Reference("http://localhost:8182/shop/orders/7", "http://localhost:8182"));

		assertEquals("Restlet|/shop/orders/7", formatter.INameFormatter_format("Restlet|{RestUrl}", new InvocationData(null, new Object(), request, new Object())));
		// With the request as the only argument, the placeholder is left as written.
		assertEquals("Restlet|{RestUrl}", formatter.INameFormatter_format("Restlet|{RestUrl}", new InvocationData(null, new Object(), request)));
	}
}
