/*
 * One organisation: its id, its name and its list of units, each readable only by getter.
 */
package comb.btloader.data;

import java.util.List;

public class BTLoaderOrganisation {
	private int orgId;
	private String orgName;
	private List<BTLoaderUnit> units;

	public int getOrgId() {
		return orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public List<BTLoaderUnit> getUnits() {
		return units;
	}
}
