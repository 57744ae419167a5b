/*
 * Holds the list of organisations, exposed only through a getter.
 */
package comb.btloader.data;

import java.util.List;

public class BTLoaderData {
	private List<BTLoaderOrganisation> orgs;

	public List<BTLoaderOrganisation> getOrgs() {
		return orgs;
	}
}
