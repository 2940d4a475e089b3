/*
 * Minimal JPA entity with a Long key and a name, used as test data for the facade.
 */
package th.co.peltebex.vcare.crmdev.util.ejb3;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Customer {
	@Id
	public Long id;
	public String name;

	public Customer() {
	}

	Customer(Long id, String name) {
		this.id = id;
		this.name = name;
	}
}
