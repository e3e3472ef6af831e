/*
 * Runs a business rule as Drools DRL against a Detail, extended with fallback rule selection, a
 * default-mailbox rule pass and a JSON history of notified users. executeRule calls validateRule
 * to pick the rule id, clears _AUT_ESTADO when subrogado is "0" and evaluates the rule through
 * evalRule, findDrl and evalRule(String). It returns early when the rules leave both _USER_NOTIFY
 * and _AUT_ESTADO null. Otherwise it checks the target user with verifyUser, may run the rule set
 * named by the company parameter BUZON_DEFAULT, records the user with timeoutHistory and copies
 * the status fields into RequestData.getOrigin().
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
import com.torravio.hb.persistence.gene.Tsystemparametercompany;
import com.torravio.hb.persistence.gene.TsystemparametercompanyKey;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.hb.persistence.rule.Trulesbpmid;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Clob;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.hibernate.ScrollableResults;

public class RuleTriggerVerify
{

	/**
	 * A non-negative id is returned unchanged, for example "7". A negative id such as "-1" is
	 * replaced by the Detail's _AUT_SUBROGADO value, or by the company parameter DEFAULT_SUBROGADO
	 * when that field is null.
	 */
	private Object validateRule(Detail pDetail, String pRule) throws Exception
	{
		Object ruleBpm = pRule;

		if (ruleBpm == null)
			throw new TorravioException("BPM-03", "SE ESPERABA UNA DEFINICION DE REGLA ", new Object[0]);

		if ((Integer) BeanManager.convertObject(ruleBpm, Integer.class) < 0) {
			ruleBpm = pDetail.findFieldByNameCreate("_AUT_SUBROGADO").getValue();

			if (ruleBpm == null) {
				ruleBpm = getParameterValue(pDetail.getCompany(), "DEFAULT_SUBROGADO");
			}
		}
		return ruleBpm;
	}

	/**
	 * Agrega o concatena a lo que esta en el campo
	 * el campo _AUTH_HISTORY debe tener
	 * un TAGS en JSON para agregar.
	 * */
	private void timeoutHistory(Detail detail) throws Exception
	{
		String dataToJSON = detail.findFieldByNameCreate("_AUTH_HISTORY").getStringValue();
		String userNotify = detail.findFieldByNameCreate("_USER_NOTIFY").getStringValue();
		JSONObject jsonHistoryTree = new JSONObject();
		int count = 1;

		if (dataToJSON != null) {
			jsonHistoryTree = (JSONObject) JSONSerializer.toJSON(dataToJSON);
		}

		if (userNotify != null && jsonHistoryTree.get(userNotify) == null) {
			jsonHistoryTree.put(userNotify, count);
		}
		detail.findFieldByNameCreate("_AUTH_HISTORY").setValue(jsonHistoryTree.toString());
	}

	/**
	 * Procesar preBPM
	 */
	public Detail executeRule(Detail pDetail, String pRule) throws Exception
	{

		TorravioLogger.getLogger().debug("Regla a evaluar --> " + pRule);

		// From here on, ruleBpm may differ from pRule because of the negative-id substitution.
		Object ruleBpm = validateRule(pDetail, pRule);

		boolean endOK = false;

		Trulesbpmid rbpm = (Trulesbpmid) Helper.getBean(Trulesbpmid.class,
				(Integer) BeanManager.convertObject(ruleBpm, Integer.class));
		TorravioLogger.getLogger().debug(
				"SUBROGADO" + rbpm.getSubrogado() + "resultadoif" + "0".equals(rbpm.getSubrogado()));
		if ("0".equals(rbpm.getSubrogado())) {
			pDetail.findFieldByNameCreate("_AUT_ESTADO").setValue(null);
		}

		evalRule((Integer) BeanManager.convertObject(ruleBpm, Integer.class), pDetail);

		endOK = true;

		/*esta condicion valida que se siga el camino normal*/
		if ((pDetail.findFieldByNameCreate("_USER_NOTIFY").getValue() == null)
				&& (pDetail.findFieldByNameCreate("_AUT_ESTADO").getValue() == null)) {
			/* si llego aqui no se debe seguir ya que las reglas indicaron el siguiente paso*/
			return pDetail;
		}

		if (pDetail.findFieldByNameCreate("_USER_NOTIFY").getValue() != null
				&& pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue()
				.compareTo(pDetail.getUser()) != 0) {
			/* si llego aqui ya se tiene un destino para el Paso siguiente*/
		}

		boolean validateUser = true;

		TorravioLogger.getLogger().debug(
				"Se debe llamar al Buzon Default? " + validateUser + " " + pDetail.toErrorXml());
		/* si el usuario no es Valido se debe llamar al pl de buzon default*/
		String user = pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue();
		if (user == null) {
			user = "";
		}
		boolean resultado = this.verifyUser(user);
		if (resultado) {
			validateUser = resultado;
		}

		if (validateUser) {

			String val = pDetail.findFieldByNameCreate("_AUT_ESTADO").getStringValue();
			val = val == null ? "" : val;

			// Example: with a status of "NOTIFICAR" the result is false. With a status of "" and a
			// notify user equal to pDetail.getUser(), the result is true.
			validateUser = (val.compareTo("NOTIFICAR") != 0)
					&& (!endOK || (user.compareTo(pDetail.getUser()) == 0));

			// When verifyUser reports the user missing or inactive, the default-mailbox pass is
			// forced regardless of the status test.
			if (resultado) {
				validateUser = resultado;
			}
			TorravioLogger.getLogger().debug(
					"Presenta un error o es el mismo usuario originador: " + validateUser);

			// The numeric value of BUZON_DEFAULT is used as a rule id and evaluated against the
			// same Detail, and its rules may overwrite _USER_NOTIFY and _AUT_ESTADO.
			if (validateUser) {
				//se procede a evaluar las reglas del pl buzon default
				evalRule(getParameterValue(pDetail.getCompany(), "BUZON_DEFAULT"), pDetail);
				TorravioLogger.getLogger().debug(pDetail.toErrorXml());
			}
		}

		// History is recorded after the default-mailbox pass, so it stores the final notify user.
		timeoutHistory(pDetail);

		RequestData.getOrigin().findFieldByNameCreate("_AUT_ESTADO")
				.setValue(pDetail.findFieldByNameCreate("_AUT_ESTADO").getStringValue());
		RequestData.getOrigin().findFieldByNameCreate("_USER_NOTIFY")
				.setValue(pDetail.findFieldByNameCreate("_USER_NOTIFY").getStringValue());

		return pDetail;
	}

	/**
	 * Devuelve true si el usuario no existe o no esta activo
	 * @throws Exception
	 */
	public boolean verifyUser(String user) throws Exception
	{

		// The user row is keyed by user id and the default expiry timestamp. A missing row returns
		// true, and so does any status other than "ACT".
		TuserKey uid = new TuserKey(user, ApplicationDates.getDefaultExpiryTimestamp());
		Tuser us = (Tuser) Helper.getBean(Tuser.class, uid);

		if (us == null) {
			return true;
		}

		TorravioLogger.getLogger().info(us);

		if (!us.getCestatususuario().equals("ACT")) {
			return true;
		}

		return false;
	}

	public Integer getParameterValue(Integer pCompany, String pName) throws Exception
	{

		// The lookup is keyed by company, parameter name and the default expiry timestamp. A
		// missing row throws GEN666, otherwise valornumerico is converted to Integer.
		TsystemparametercompanyKey tspck = new TsystemparametercompanyKey(pCompany, pName,
				ApplicationDates.getDefaultExpiryTimestamp());
		Tsystemparametercompany tspc = (Tsystemparametercompany) Helper.getBean(
				Tsystemparametercompany.class, tspck);
		if (tspc == null) {
			throw new TorravioException("GEN666", "NO SE ENCUENTRA PARAMETRIZADO {0} EN LA BASE DE DATOS",
					new Object[] {pName });
		}
		return (Integer) BeanManager.convertObject(tspc.getValornumerico(), Integer.class);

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
		// This direct keyed lookup returns the raw Clob and throws BPM-02 when no row exists.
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
		// The query matches by rule id and pk.fhasta equal to the default expiry timestamp. When
		// several rows match, the last one read wins.
		String hql = " from com.torravio.hb.persistence.rule.Trulesbpmdefinitions tr "
				+ " where tr.pk.creglabpm= :rule  and tr.pk.fhasta= :expireDate ";

		UtilHB util = new UtilHB(hql);
		util.setInteger("rule", bpmRule);
		util.setTimestamp("expireDate", ApplicationDates.getDefaultExpiryTimestamp());

		ScrollableResults rst = null;

		String data = "";

		try {
			rst = util.getScroll();

			while (rst.next()) {
				Trulesbpmdefinitions definition = (Trulesbpmdefinitions) rst.get(0);

				data = BeanManager.readClob(definition.getPseudocodigo());
			}
		} finally {

			if (rst != null)
				rst.close();
		}

		// No matching row and an empty stored definition both end in BPM-02.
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
		// The DRL text is encoded with the platform default charset before RuleManager parses it.
		InputStream in = new ByteArrayInputStream(ruleDef.getBytes());
		RuleManager manager = new RuleManager(in, RuleTypes.DRL);
		manager.evalRules(pDetail);
		in.close();

		return true;
	}

}
