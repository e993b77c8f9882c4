/*
 * Holds the SQL text fragments that the statement builders concatenate. Spacing matters: joining
 * keywords such as FROM, WHERE, SET and AND carry a space on each side, and statement openers end
 * with one, so they can be appended straight against table and column names.
 */
package app.db;

public interface SqlKeywords {
    public static final String SELECT = "SELECT ";
    public static final String DELETE = "DELETE ";
    public static final String UPDATE = "UPDATE ";
    public static final String INSERT = "INSERT ";
    public static final String FROM = " FROM ";
    public static final String AND = " AND ";
    public static final String INTO = " INTO ";
    public static final String SET = " SET ";
    public static final String COMMA = ",";
    public static final String WHERE = " WHERE ";
    public static final String HAVING = " HAVING ";
    public static final String LIMIT = " LIMIT ";
    public static final String UNION = " UNION ";
    public static final String AS = " AS ";
    public static final String GROUP_BY = " GROUP BY ";
    public static final String ORDER_BY = " ORDER BY ";
    public static final String EQ = "=";
    public static final String NEQ = "!=";
    public static final String LT = "<";
    public static final String GT = ">";
    public static final String LTE = "<=";
    public static final String GTE = ">=";
    public static final String LTGT = "<>";
    public static final String Q = "?";
    public static final String OR = " OR ";
    public static final String LIKE = " LIKE ";
    public static final String DESC = " DESC ";
    public static final String ASC = " ASC ";
    public static final String DISTINCT = " DISTINCT ";
    public static final String COUNT_P = " COUNT(";
    public static final String VALUES = " VALUES ";
    public static final String OPAREN = " ( ";
    public static final String CPAREN = " ) ";
    public static final String IS_NULL = " is NULL ";

    /**
     * Each Q_COMMA step adds one more "?,", so Q_COMMA3 is "?,?,?,"; every variant ends with a
     * comma, so a final "?" must follow.
     */
    public static final String Q_COMMA = "?,";
    public static final String Q_COMMA2 = Q_COMMA + "?,";
    public static final String Q_COMMA3 = Q_COMMA2 + "?,";
    public static final String Q_COMMA4 = Q_COMMA3 + "?,";
    /**
     * buildUpdate writes EQQ after each column and COMMA between them, so columns name and email
     * yield "name=?,email=?".
     */
    public static final String EQQ =  EQ + Q;
    /**
     * EQZ and NEQZ compare against zero and end with a space.
     */
    public static final String EQZ =  EQ + "0 ";
    public static final String NEQZ = NEQ+ "0 ";
    public static final String VALUES_P = " )  VALUES  ( ";
    public static final String EQQ_COMMA = EQQ + COMMA;
    /**
     * These two contain a double space between words, which SQL reads as a single separator.
     */
    public static final String DELETE_FROM = "DELETE  FROM ";
    public static final String INSERT_INTO = "INSERT  INTO ";
    /**
     * Expands to "SELECT * FROM "; buildOccurQuery starts its range query with it.
     */
    public static final String SELECT_STAR_FROM = SELECT + "*" + FROM;
    public static final String PERIOD = ".";
    public static final String LOWER_F = " LOWER(";
    public static final String ON = " ON ";
    public static final String JOIN = " JOIN ";
    public static final String STAR = "*";
    public static final String INET_ATON_Q = " inet_aton(?) ";
    public static final String F_DATE = "DATE(";
    public static final String F_MAX = "MAX(";
    public static final String F_NOW = "NOW()";
    public static final String PERCENT = "%";
    public static final String TMP = " TMP ";
}
