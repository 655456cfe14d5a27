// Stand-in for the host platform (kd.bos.orm.query): a query filter.
// placeholder until the ORM stand-in lands (the ORM helper replaces this file's body with the real QFilter)
package kd.bos.orm.query;

import java.io.Serializable;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
}
