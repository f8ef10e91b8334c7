/*
 * Computes the MONTH function for exactly one parameter and returns a BigInteger. A null or zero
 * parameter gives 12. Otherwise the text is tried in order: an /OADate(n) serial counted from
 * 1899-12-30; text containing the localized preparation-date label, using the part after the
 * full-width colon; text with the year marker plus a month, period or quarter marker, read by
 * getMonthStr; and finally a numeric date prefix, read by getMonthByPatern. Unrecognised formats
 * and parse failures are set as the formula's exception.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * ：返回日期中的月份。月份是介于1（一月）到12（十二月）之间的整数。
 *
 */
public class MonthCalculate extends ExcelFormulaCalculate {

	/**
	 * These helpers return the zh_CN text of each marker whatever the user's locale, so matching
	 * always uses the Chinese characters.
	 */
	private String getYear() {
		return ResManager.getLocaleString("年", "MonthCalculate_5", "fi-bcm-business").getLocaleValue_zh_CN();
	}

	private String getMonth() {
		return ResManager.getLocaleString("月", "MonthCalculate_6", "fi-bcm-business").getLocaleValue_zh_CN();
	}

	private String getStage() {
		return ResManager.getLocaleString("期", "MonthCalculate_7", "fi-bcm-business").getLocaleValue_zh_CN();
	}

	private String getSeason() {
		return ResManager.getLocaleString("季", "MonthCalculate_8", "fi-bcm-business").getLocaleValue_zh_CN();
	}

	@Override
	protected void calculateFormula(IFormula f) {

		ParamList pl = f.getParamList();
		if (pl.size() != 1) {
			f.setException(new InvalidParamException(String.format(ResManager.loadKDString("month函数只能有1个参数，但当前设置了%1$s个。", "MonthCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
			return;
		}
		Object param = pl.get(0).getParam();
		//当期间为空的时候默认返回12期。
		if (param == null || (param != null && (param.equals(0) || param.toString().contentEquals("0")))) {
			f.setValue(BigInteger.valueOf(12));
			return;
		}
		Integer result = 0;
		String compileDate = ResManager.getLocaleString("编制日期：", "MonthCalculate_4", "fi-bcm-business").getLocaleValue_zh_CN();
		try {
			if (param.toString().startsWith("/OADate")) {
				// Takes the text between the parentheses as the serial; for example,
				// /OADate(43101) gives 43101.0.
				double d = Double.parseDouble(param.toString().substring(param.toString().indexOf("(") + 1, param.toString().indexOf(")")));
				result = covertFromOADateMonth(d);
			} else if (param.toString().contains(compileDate)) {
				String[] split = param.toString().split("：");
				// A numeric date after the colon takes priority; the marker-based parsing runs
				// only when that yields 0.
				result = split.length == 2 ? getMonthByPatern(split[1]) : 0;
				if (0 != result){
					f.setValue(BigInteger.valueOf(result));
					return;
				}
				if (split.length == 2 && split[1].contains(getYear()) && (split[1].contains(getMonth()) || split[1].contains(getStage()) || split[1].contains(getSeason()))) {
					result = getMonthStr(split[1]);
				} else {
					f.setException(new InvalidParamException(String.format(ResManager.loadKDString("MONTH函数不支持该类型“%1$s”的日期格式。", "MonthCalculate_1", "fi-bcm-business", new Object[0]), param.toString())));
					return;
				}
			} else if (param.toString().contains(getYear()) && (param.toString().contains(getMonth()) || param.toString().contains(getStage()) || param.toString().contains(getSeason()))) {
				result = getMonthStr(param.toString());
			} else {
				result = getMonthByPatern(param.toString());
				if (0 == result){
					f.setException(new InvalidParamException(String.format(ResManager.loadKDString("MONTH函数不支持该类型“%1$s”的日期格式。", "MonthCalculate_1", "fi-bcm-business", new Object[0]), param.toString())));
					return;
				}
			}
		} catch (Exception e) {
			f.setException(e);
			return;
		}
		f.setValue(BigInteger.valueOf(result));
	}

	/**
	 * 类似2017-01-01、2017/01/01、20170101这类的时间
	 * @param text 日期文本
	 * @return 月份，无法识别时为0
	 * @throws ParseException
	 */
	private Integer getMonthByPatern(String text) throws ParseException{
		String pattern = "";
		// Only the year-month prefix is checked and parsed: 2017-03-15 and 2017/03 give 3, and
		// 201703 takes characters five and six, giving 3. Anything else returns 0, which callers
		// treat as unrecognised.
		if (text.matches("^\\d{4}[-]\\d{2}.*")){
			pattern = "yyyy-MM";
		} else if (text.matches("^\\d{4}[/]\\d{2}.*")){
			pattern = "yyyy/MM";
		} else if (text.matches("^\\d{6}.*")){
			return Integer.parseInt(text.substring(4,6));
		} else {
			return 0;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		Date date = dateFormat.parse(text);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.MONTH) + 1;
	}

	private Integer getMonthStr(String text) {
		Integer result = 0;
		if (text.contains(getStage()) || text.contains(getSeason())) {
			// Handles the quarter or period form: the digits between the year marker and the
			// period or quarter marker are multiplied by 3 and capped at 12. For example, 2017年2季
			// gives 6, and 2017年5期 gives 12.
			String s = text.substring(text.indexOf(getYear()) + 1, text.indexOf(getStage()) == -1 ? text.indexOf(getSeason()) : text.indexOf(getStage())).trim();
			StringBuilder digits = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) >= '0' && s.charAt(i) <= '9')
					digits.append(s.charAt(i));
			}
			result = Integer.parseInt(digits.toString());
			result = (result * 3) > 12 ? 12 : (result * 3);
		} else if (text.contains(getMonth())) {
			// Handles the month form: the text between the year and month markers is parsed as the
			// month, so 2017年3月 gives 3.
			result = Integer.parseInt(text.substring(text.indexOf(getYear()) + 1, text.indexOf(getMonth())).trim());
		}
		return result;
	}

	/**
	 * 将以1899-12-30为基准的日期序列号转换为月份
	 * 
	 * @param d 日期序列号
	 * @return 月份
	 */
	private Integer covertFromOADateMonth(double d) throws ParseException {
		SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");
		Date baseDate = myFormat.parse("30 12 1899");
		Calendar c = Calendar.getInstance();
		c.setTime(baseDate);
		// The fractional part of the serial is dropped; for example, serial 1 gives 1899-12-31,
		// which is month 12.
		c.add(Calendar.DATE, (int) d);
		return c.get(Calendar.MONTH) + 1;
	}

}
