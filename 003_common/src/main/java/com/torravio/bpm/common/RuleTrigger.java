/*
 * Loads a business rule definition for a rule id and runs it as Drools DRL against a Detail, then
 * copies the resulting status into the origin request. executeRule turns the rule string into an
 * Integer, reads its Trulesbpmid row and, when subrogado is "0", clears _AUT_ESTADO before
 * evaluation. Evaluation goes through evalRule(Integer), then findDrl, which returns the DRL text,
 * then evalRule(String), which hands that text to RuleManager. The clearing has to come before
 * evalRule, and the copy to RequestData.getOrigin() after it, so the origin sees only what the
 * rules produced.
 */
package com.torravio.bpm.common;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.drools.RuleManager;
import com.torravio.drools.RuleTypes;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.hb.persistence.rule.Trulesbpmid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Clob;

import org.hibernate.ScrollableResults;

public class RuleTrigger
{

	private static final long serialVersionUID = 1L;

	/**
	 * Procesar preBPM
	 */
	public Detail executeRule(Detail pDetail, String pRule) throws Exception
	{

		TorravioLogger.getLogger().debug("Regla a evaluar --> " + pRule);

		// A null rule fails with BPM-03 before any conversion or lookup is tried.
		if (pRule == null)
			throw new TorravioException("BPM-03", "SE ESPERABA UNA DEFINICION DE REGLA ", new Object[0]);

		// The rule string is the numeric key of Trulesbpmid, for example "15" becomes 15, and the
		// same conversion is repeated for evalRule.
		Trulesbpmid rbpm = (Trulesbpmid) Helper.getBean(Trulesbpmid.class,
				(Integer) BeanManager.convertObject(pRule, Integer.class));
		TorravioLogger.getLogger().debug(
				"SUBROGADO" + rbpm.getSubrogado() + "resultadoif" + "0".equals(rbpm.getSubrogado()));
		if ("0".equals(rbpm.getSubrogado())) {
			// findFieldByNameCreate creates the field if it is missing, so the null is set even
			// when the Detail never had a status.
			pDetail.findFieldByNameCreate("_AUT_ESTADO").setValue(null);
		}
		evalRule((Integer) BeanManager.convertObject(pRule, Integer.class), pDetail);

		// Both fields are copied as strings after evaluation, so the origin request holds whatever
		// the rules left in the Detail, including null.
		RequestData.getOrigin().findFieldByNameCreate("_AUT_ESTADO")
				.setValue(pDetail.findFieldByNameCreate("_AUT_ESTADO").getStringValue());
		RequestData.getOrigin().findFieldByNameCreate("_USER_NOTIFY")
				.setValue(pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue());

		return pDetail;
	}

	/**
	 * Evalua la regla
	 * @throws Exception
	 */
	public void evalRule(Integer pRule, Serializable pDetail) throws Exception
	{
		evalRule(findDrl(pRule), pDetail);
	}

	protected Clob getDrl(Integer bpmRule) throws Exception
	{
		TrulesbpmdefinitionsKey key = new TrulesbpmdefinitionsKey(bpmRule,
				ApplicationDates.getDefaultExpiryTimestamp());
		// This is a direct keyed lookup by rule id plus the default expiry timestamp, and it
		// returns the raw Clob instead of text.
		Trulesbpmdefinitions rule = (Trulesbpmdefinitions) Helper.getSession().get(Trulesbpmdefinitions.class, key);

		if (rule == null)
		{
			throw new TorravioException("BPM-02", "SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}",
					new Object[] {bpmRule });
		}

		return rule.getPseudocodigo();
	}

	/**
	 * Obtiene la Definicion de reglas (.DRL) para Drools
	 */

	public String findDrl(Integer bpmRule) throws Exception
	{
		// Only the definition row whose pk.fhasta equals the default expiry timestamp matches, so
		// other rows for the same rule are not read.
		String hql = " from com.torravio.hb.persistence.rule.Trulesbpmdefinitions tr "
				+ " where tr.pk.creglabpm= :rule  and tr.pk.fhasta= :expireDate ";

		UtilHB util = new UtilHB(hql);
		util.setInteger("rule", bpmRule);
		util.setTimestamp("expireDate", ApplicationDates.getDefaultExpiryTimestamp());

		ScrollableResults rst = null;

		String data = "";

		try {
			rst = util.getScroll();

			// If several rows matched, the last one read wins; if none matched, data stays "".
			while (rst.next()) {
				Trulesbpmdefinitions definition = (Trulesbpmdefinitions) rst.get(0);

				data = BeanManager.readClob(definition.getPseudocodigo());
			}
		} finally {

			// Closing in finally releases the cursor even when readClob throws.
			if (rst != null)
				rst.close();
		}

		// An empty result and an empty stored definition both end up here as BPM-02.
		if ("".equals(data))
			throw new TorravioException("BPM-02", "SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}",
					new Object[] {bpmRule });

		return data;
	}

	/**
	 * Evalua la regla
	 * @throws Exception
	 */
	protected boolean evalRule(String ruleDef, Serializable pDetail) throws Exception
	{
		// getBytes uses the platform default charset, so the DRL text is re-encoded before Drools
		// parses it.
		InputStream in = new ByteArrayInputStream(ruleDef.getBytes());
		RuleManager manager = new RuleManager(in, RuleTypes.DRL);
		manager.evalRules(pDetail);
		in.close();

		return true;
	}

}
