/*
 * A person in a unit, with an id and first and last names, exposed only by getters.
 */
package comb.btloader.data;

public class BTLoaderUnitPerson {
	private int personId;
	private String firstName;
	private String lastName;

	public int getPersonId() {
		return personId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
