/*
 * Serializable response base holding a response code and a description, with Lombok-generated
 * accessors; TestRspBO extends it.
 */
package com.zenronix.batch.service.bo;

import java.io.Serializable;

import lombok.Data;

@Data
public class RspBaseBO implements Serializable {

	private static final long serialVersionUID = 9067430778759546689L;

	//返回码
	private String respCode;
	
	//返回描述
	private String respDesc;
}
