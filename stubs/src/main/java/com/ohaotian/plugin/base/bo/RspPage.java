/*
 * Stand-in for the com.ohaotian.plugin framework's page response, which no registry serves.
 */
package com.ohaotian.plugin.base.bo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class RspPage<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNo;

    private List<T> rows;

    /**
     * Page count.
     */
    private int total;

    /**
     * Row count.
     */
    private int recordsTotal;
}
