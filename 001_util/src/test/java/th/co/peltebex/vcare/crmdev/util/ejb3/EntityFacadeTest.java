package th.co.peltebex.vcare.crmdev.util.ejb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Persistence;

import org.junit.Test;

/**
 * Exercises the generic entity facade through a small subclass that binds it to Customer and
 * supplies an EntityManager from the "test" persistence unit. Everything runs inside one
 * resource-local transaction opened directly on that manager. The test creates three rows, then
 * checks count, lookup by key, merge, listing, ranged listing, a parameterised bulk update,
 * pessimistic locking and deletion, and commits at the end.
 */
public class EntityFacadeTest {

	static class CustomerFacade extends EntityFacade<Customer> {
		/**
		 * Each facade instance builds its own factory and manager, so the test works through
		 * facade.em to reach the same persistence context the facade uses.
		 */
		final EntityManager em = Persistence.createEntityManagerFactory("test").createEntityManager();

		CustomerFacade() {
			super(Customer.class);
		}

		protected EntityManager getEntityManager() {
			return em;
		}
	}

	@Test
	public void facadeRunsEveryOperationOnTheEntityManager() {
		CustomerFacade facade = new CustomerFacade();
		facade.em.getTransaction().begin();
		for (long id = 1; id <= 3; id++) facade.create(new Customer(id, "c" + id));
		facade.flush();
		// Detaches the three new entities so that the reads which follow go back to the database
		// rather than the persistence context.
		facade.em.clear();
		assertEquals(3, facade.count());
		assertEquals("c2", facade.findByPK(2L).name);

		facade.edit(new Customer(2L, "edited"));
		assertEquals("edited", facade.findByPK(2L).name);
		assertEquals(3, facade.findAll().size());
		assertEquals(2, facade.findAllByRange(1, 2).size());

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("name", "renamed");
		params.put("id", 3L);
		// A JPQL bulk update goes straight to the database and leaves managed instances stale,
		// hence the clear() before reading id 3 back.
		assertEquals(1, facade.executeUpdate("UPDATE Customer c SET c.name = :name WHERE c.id = :id", params));
		facade.em.clear();
		assertEquals("renamed", facade.findByPK(3L).name);

		// The lock is taken inside the open transaction; getLockMode then reports it on the
		// managed instance returned by findByPK.
		facade.lockEntity(1L, LockModeType.PESSIMISTIC_WRITE);
		assertEquals(LockModeType.PESSIMISTIC_WRITE, facade.em.getLockMode(facade.findByPK(1L)));
		facade.unlockEntity(1L);

		// A detached Customer with the same key is enough for the facade to remove the stored row,
		// after which findByPK returns null and the count drops from 3 to 2.
		facade.delete(new Customer(1L, "c1"));
		assertNull(facade.findByPK(1L));
		assertEquals(2, facade.count());
		facade.em.getTransaction().commit();
	}
}
