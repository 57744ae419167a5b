/*
 * One unit of an organisation: its resident code, its description and the persons in it, all read
 * only through getters.
 */
package comb.btloader.data;

import java.util.List;

public class BTLoaderUnit {
	private String residentCode;
	private String unitDesc;
	private List<BTLoaderUnitPerson> persons;

	public String getResidentCode() {
		return residentCode;
	}

	public String getUnitDesc() {
		return unitDesc;
	}

	public List<BTLoaderUnitPerson> getPersons() {
		return persons;
	}
}
