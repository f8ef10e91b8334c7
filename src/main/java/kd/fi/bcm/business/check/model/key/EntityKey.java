/*
 * Models an unordered pair of company ids, so that (a, b) and (b, a) act as the same key. The
 * genKey factory builds it; equals, hashCode and compareTo all ignore the order of the two ids, so
 * swapped pairs collapse in hash and sorted collections.
 */
package kd.fi.bcm.business.check.model.key;

/**
 * 实体键值
 * entity key
 *
 *
 */
public class EntityKey implements Comparable<EntityKey> {
    private String mycompany;
    private String company;
    /**
     * The hash is computed once, on first call; a real hash of -1 is recomputed each time.
     */
    private int cachedHashCode = -1;//注意：cachedHashCode是一个惰性求值

    private EntityKey(String mycompany, String company) {
        super();
        this.mycompany = mycompany;
        this.company = company;
    }

    /**
     *  生成键值
     */
    public static EntityKey genKey(String mycompany, String company) {
        return new EntityKey(mycompany, company);
    }

    @Override
    public int compareTo(EntityKey e) {
        if (e == null) {
            return -1;
        }

        // Ordering follows the order-independent hash, then the ids in sorted order,
        // so swapped pairs compare as 0.
        int c = Integer.compare(hashCode(), e.hashCode());
        if (c != 0) {
            return c;
        }
        // s1 and s2 record which field holds the smaller id, so both keys are compared as
        // (smaller, larger).
        boolean s1 = mycompany.compareTo(company) <= 0;
        boolean s2 = e.mycompany.compareTo(e.company) <= 0;
        c = (s1 ? mycompany : company).compareTo(s2 ? e.mycompany : e.company);
        if (c != 0) {
            return c;
        }
        return (s1 ? company : mycompany).compareTo(s2 ? e.company : e.mycompany);
    }

    public String getMycompany() {
        return mycompany;
    }

    public String getCompany() {
        return company;
    }

    @Override
    public String toString() {
        return mycompany + '&' + company;
    }

    public String getSortString() {
        // Unlike equality, this string keeps field order, so equal swapped keys give different
        // strings.
        return company + '&' + mycompany;
    }

    @Override
    public int hashCode() {
        if (cachedHashCode == -1) {
            int hashCode = 1;//注意：因为mycompany与company是对称的，所以取hash的时候，需要按照大小取值，否则会出现顺序不同的错误
            int h1 = mycompany.hashCode(), h2 = company.hashCode();
            // For ids "A" and "B" (hashes 65, 66), 31*1+65=96, then 31*96+66=3042, in either
            // order.
            hashCode = 31 * hashCode + ((h1 > h2) ? h2 : h1);
            hashCode = 31 * hashCode + ((h1 > h2) ? h1 : h2);
            cachedHashCode = hashCode;
        }
        return cachedHashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntityKey)) {
            return false;
        }

        EntityKey other = (EntityKey) o;

        // Matches fields directly or crosswise.
        return (mycompany.equals(other.getMycompany()) && company.equals(other.getCompany())) || (mycompany.equals(other.getCompany()) && company.equals(other.getMycompany()));
    }

}
