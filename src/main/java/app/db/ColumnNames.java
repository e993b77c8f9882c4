/*
 * Column names used when building SQL, such as the occur column that SqlHelper's range query
 * filters on, and a 255-character column length limit.
 */
package app.db;

public interface ColumnNames {
    String ID_COLUMN = "id";
    String NAME_COLUMN = "name";
    String PASSWD_COLUMN = "passwd";
    String EMAIL_COLUMN = "email";
    String WEBPAGE_COLUMN = "webpage";
    String PUBLICEMAIL_COLUMN = "public";
    String BALANCE_COLUMN = "balance";
    String DISABLED_COLUMN = "disabled";
    String VALIDATED_COLUMN = "validated";
    String OCCUR_COLUMN = "occur";
    String ACTIVITY_COLUMN = "activity";

    int MAX_COLUMN_LENGTH = 255;
}
