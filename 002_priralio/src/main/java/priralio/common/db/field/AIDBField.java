/*
 * Two column-name constants; trim strips the tab padding, leaving CLIENTID and UPDATE_DATE.
 */
package priralio.common.db.field;

public class AIDBField {
    public static final String CLIENTID    = "CLIENTID\t\t\t\t\t".trim();
    public static final String UPDATE_DATE = "UPDATE_DATE\t\t\t\t".trim();
    
}
