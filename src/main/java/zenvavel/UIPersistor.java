/*
 * A window whose state the DialogManager stores at exit and restores when it is opened again.
 */
package zenvavel;

public interface UIPersistor {

    public Object getPersistenceData();

    public void setPersistenceData(Object data) throws Exception;

    public String getPersistenceId();

    public void setPersistenceDefaults();
}
