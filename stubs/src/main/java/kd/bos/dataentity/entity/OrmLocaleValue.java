// Stands in for the host platform: a multi-language text as the ORM keeps it.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
