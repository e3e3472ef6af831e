/*
 * Records a notification request on the request's origin Detail, which becomes pDetail if no
 * origin exists yet. When a field whose name starts with _ROL holds "X", _USER_NOTIFY is read as a
 * role number. It is then replaced by the first user found for that role with the default expiry
 * date and company 2. The class, rule, message, every field of pDetail and the origin message's
 * header data are then written onto the origin Detail. It also sets a notification timestamp and a
 * __POSTEVENT__ value naming this class. When the origin is pDetail itself, all these writes land
 * on pDetail.
 */
package com.torravio.bpm.common;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;

public class Notify extends AbstractFitSend {

	private static final long serialVersionUID = 1L;
	/**
	 * :rol and :fhasta are bound in execute, and the company is fixed at 2.
	 */
	private static final String SELECT_QUERY ="SELECT CUSUARIO FROM TCOMPANIAUSUARIOS WHERE CROL = :rol AND FHASTA = :fhasta AND CPERSONA_COMPANIA = 2";

	private static final String AUTH= "_USER_NOTIFY";
	
	
	
	public Detail execute(Detail pDetail, String pClass, String pRule,Detail pOrigin) throws Exception {
		
		// Saca el usuario que pertenece en el rol al que se desea notificar//
		for (Field f: pDetail.getFields()) {
			if (f.getName().indexOf("_ROL") == 0) {
				String rol=(String) f.getValue();
				if(rol.compareTo("X") == 0){
					SQLQuery sqlQry = Helper.getSession().createSQLQuery(SELECT_QUERY);
					// The role is parsed from _USER_NOTIFY itself, for example "12" becomes 12, so
					// that field must hold digits at this point.
					sqlQry.setInteger("rol", Integer.parseInt((String)pDetail.findFieldByNameCreate(AUTH).getValue()));
					sqlQry.setDate("fhasta", ApplicationDates.DEFAULT_EXPIRY_DATE);
					ScrollableResults rsLote = sqlQry.scroll(ScrollMode.FORWARD_ONLY);	
					// Only the first matching row is used; with no row, _USER_NOTIFY keeps the
					// role number.
					if(rsLote.next()){
						Object[] obj=rsLote.get();
						String autorizador=(String) obj[0];
						pDetail.findFieldByNameCreate(AUTH).setValue(autorizador);
					}
				}
			}
		}
		if (RequestData.getOrigin() == null) {
			RequestData.setOrigin(pDetail);
		}
		RequestData.getOrigin().findFieldByNameCreate("__NTPCLASS__").setValue(pClass);
		RequestData.getOrigin().findFieldByNameCreate("__NTPRULE__").setValue(pRule);
		RequestData.getOrigin().findFieldByNameCreate("__POSTEVENT__").setValue("com.torravio.bpm.common.Notify");
		RequestData.getOrigin().findFieldByNameCreate(AUTH).setValue(pDetail.findFieldByNameCreate(AUTH).getValue());
		RequestData.getOrigin().findFieldByNameCreate("BPMInstanceName").setValue(pDetail.findFieldByNameCreate("BPMInstanceName").getValue());
		//Si existe un mensaje mandar a notificar	
		if(pDetail.findFieldByNameCreate("_MESSAGE_").getValue() != null)
		{				
			RequestData.getOrigin().findFieldByNameCreate("_MESSAGE").setValue(pDetail.findFieldByNameCreate("_MESSAGE_").getValue());
			RequestData.getOrigin().findFieldByNameCreate("_MESSAGE_").setValue(null);
		}else
			RequestData.getOrigin().findFieldByNameCreate("_MESSAGE").setValue(pClass);

		Detail origindetail=RequestData.getOrigin();
		// Runs after the writes above, so any same-named field in pDetail, including _MESSAGE_,
		// ends with pDetail's value.
		copyControlFields(origindetail,pDetail);
		setInOriginDetail(origindetail, "APPLYRULE", pRule);
		setInOriginDetail(origindetail, "_ORIGIN_MESSAGE", pOrigin.getMessageId());
		setInOriginDetail(origindetail, "_ORIGIN_SUBSYSTEM", pOrigin.getSubsystem());
		setInOriginDetail(origindetail, "_ORIGIN_TRANSACTION", pOrigin.getTransaction());
		setInOriginDetail(origindetail, "_ORIGIN_VERSION", pOrigin.getVersion());
		setInOriginDetail(origindetail, "_ORIGIN_USER", pOrigin.getUser());
		setInOriginDetail(origindetail, "_ORIGIN_TERMINAL", pOrigin.getTerminal());
		setInOriginDetail(origindetail, "_ORIGIN_BRANCH", pOrigin.getOriginBranch());
		setInOriginDetail(origindetail, "_ORIGIN_OFFICE", pOrigin.getOriginOffice());
		// Holds the resolved user code, or the original _USER_NOTIFY value when no lookup ran or
		// no row matched.
		setInOriginDetail(origindetail, "__BPMAUTHUSERS__", pDetail.findFieldByNameCreate(AUTH).getValue());
		setInOriginDetail(origindetail, "_NOTIFY_TIME", ApplicationDates.getDBTimestamp());
		return pDetail;
	}

	private void copyControlFields(Detail dorigin, Detail detail) {
		for (Field field : detail.getFields()) {
				dorigin.findFieldByNameCreate(field.getName()).setValue(field.getValue());
		}
	}

	private void setInOriginDetail(Detail detail, String field, Object value) {
		detail.findFieldByNameCreate(field).setValue(value);
	}

}
