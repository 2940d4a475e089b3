/*
 * Generic JPA data-access base. A subclass supplies the `EntityManager`, which every method
 * fetches anew per call, and the entity class, whose simple name is inserted as the entity name in
 * the JPQL built by `findAll`, `findAllByRange` and `count`.
 */
package th.co.peltebex.vcare.crmdev.util.ejb3;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Query;

public abstract class EntityFacade<T> {
	private Class<T> entityClass;

	// Supplied by the subclass
	protected abstract EntityManager getEntityManager();

	public EntityFacade(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	public void flush() {
		EntityManager em = getEntityManager();
		em.flush();
	}

	/**
	 * The entity is loaded by id first; when none is found, nothing is locked.
	 */
	public void lockEntity(Object id, LockModeType lockMode) {
		Object entityObj = findByPK(id);

		if(entityObj != null) {
			EntityManager em = getEntityManager();
			em.lock(entityObj, lockMode);
		}
	}

	public void unlockEntity(Object id) {
		Object entityObj = findByPK(id);

		if(entityObj != null) {
			EntityManager em = getEntityManager();
			em.lock(entityObj, LockModeType.NONE);
		}
	}

	public void create(T entity) {
		EntityManager em = getEntityManager();
		em.persist(entity);
	}

	public void edit(T entity) {
		EntityManager em = getEntityManager();
		em.merge(entity);
	}

	/**
	 * Merging first makes a detached instance managed, since `remove` requires a managed entity.
	 */
	public void delete(T entity) {
		EntityManager em = getEntityManager();
		em.remove(em.merge(entity));
	}

	public T findByPK(Object id) {
		EntityManager em = getEntityManager();
		return em.find(entityClass, id);
	}

	public Query createQuery(String jpqlStatement) {
		EntityManager em = getEntityManager();

		return em.createQuery(jpqlStatement);
	}

	public List<T> findAll() {
		String jpqlStatement = "SELECT OBJECT(o) FROM " + entityClass.getSimpleName() + " AS o";
		Query query = createQuery(jpqlStatement);

		return query.getResultList();
	}

	/**
	 * Both bounds are inclusive positions: start 10 and end 19 give 19 - 10 + 1 = 10 rows
	 * beginning at offset 10.
	 */
	public List<T> findAllByRange(int startPosition, int endPosition) {
		String jpqlStatement = "SELECT OBJECT(o) FROM " + entityClass.getSimpleName() + " AS o";
		Query query = createQuery(jpqlStatement);

		query.setMaxResults(endPosition - startPosition + 1);
		query.setFirstResult(startPosition);

		return query.getResultList();
	}

	public int count() {
		String jpqlStatement = "SELECT COUNT(o) FROM " + entityClass.getSimpleName() + " AS o";
		Query query = createQuery(jpqlStatement);

		// JPQL `COUNT` yields a `Long`; `intValue` wraps counts above `Integer.MAX_VALUE`.
		return ((Long)query.getSingleResult()).intValue();
	}

	/**
	 * Parameters are bound in the map's insertion order; a null or empty map binds nothing.
	 * Returns the number of rows updated or deleted.
	 */
	public int executeUpdate(String jpqlStatement, LinkedHashMap<String, Object> namedParameter) {
		Query query = createQuery(jpqlStatement);

		if(namedParameter != null && !namedParameter.isEmpty()) {
			Iterator<String> parameterKey = namedParameter.keySet().iterator();

			while(parameterKey.hasNext()) {
				String key = parameterKey.next();
				query.setParameter(key, namedParameter.get(key));
			}
		}

		return query.executeUpdate();
	}
}
