package com.torravio.security.utils;

import com.torravio.dto.management.Detail;

/**
 * Filtro de seguridad que revisa cada peticion antes de procesarla.
 */
public abstract class Filter {

	/**
	 * Returns the detail to let the request go on; BPMSecurityFilter throws to reject it.
	 */
	public abstract Detail normalProcess(Detail pDetail) throws Exception;

	public abstract Detail loginProcess(Detail pDetail) throws Exception;
}
