/*
 * Evaluates a YEAR formula on a single parameter, which may be an /OADate(n) value, a compile-date
 * label, text containing the Chinese year character, or a yyyy-MM, yyyy/MM or six-digit date
 * string. A null or zero parameter yields 1899. Otherwise calculateFormula picks a branch by the
 * text's shape and sets the year as a BigInteger. getYearByPatern returns 0 for unrecognised text,
 * which callers treat as unsupported, and covertFromOADateYear counts days from 30 December 1899.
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

public class YearCalculate extends ExcelFormulaCalculate{

	@Override
	protected void calculateFormula(IFormula f) {
		//year函数目前设计是一个参数
		ParamList pl = f.getParamList();
		if (pl.size() != 1) {
			f.setException(new InvalidParamException(String.format(ResManager
					.loadKDString("YEAR函数只能有1个参数，当前设置了%1$s个。", "YearCalculate_0",
							"fi-bcm-business", new Object[0]), pl.size())));
			return;
		}

		Object param=pl.get(0).getParam();
		//空值设置是1899
		if(param!=null&&(param==null||(!param.equals(0)&&!param.toString().contentEquals("0"))
				))
		{
			//默认0
			Integer result=0;
			
		    String compileDate = ResManager
			.getLocaleString("编制日期：", "MonthCalculate_4","fi-bcm-business").getLocaleValue_zh_CN();
			String year = ResManager
					.getLocaleString("年", "MonthCalculate_5", "fi-bcm-business")
					.getLocaleValue_zh_CN();
				
				try {
					
					
					if(param.toString().startsWith("/OADate")){
						// Takes the number between the first pair of brackets: /OADate(45000)
						// gives 45000, which covertFromOADateYear maps to 2023.
						double d=Double.parseDouble(param.toString().substring(param.toString().indexOf("(")+1, param.toString().indexOf(")")));
						result= covertFromOADateYear(d);
					}
					else if(param.toString().contains(compileDate)){
						// Splits on the full-width colon, so the date part is split[1] when the
						// label is followed by a value.
						String[] split = param.toString().split("：");
						
						//先处理纯数字或yyyy-MM、yyyy/MM这样的格式
						result=split.length>1?getYearByPatern(split[1]):0;
						if(result!=0)
						{
							f.setValue(BigInteger.valueOf(result));
							return;
						}
						if (split.length != 2||!split[1].contains(year)) {
							f.setException(new InvalidParamException(String.format(ResManager
									.loadKDString("YEAR函数不支持该类型“%1$s”的日期格式。", "YearCalculate_1",
											"fi-bcm-business", new Object[0]), param.toString())));
							return;
						}
						
						// Reached only when the pattern check returned 0; for a value such as
						// "2023年5月" after the label, the digits before the year character give
						// 2023.
						result=Integer.parseInt(split[1].substring(0, split[1].indexOf(year)).trim());
					}
					else if(param.toString().contains(year)){
					    result=Integer.parseInt(param.toString().substring(0, param.toString().indexOf(year)).trim());
					}
					
					else {
						result=getYearByPatern(param.toString());
						if(0==result)
						{
							
							f.setException(new InvalidParamException(String.format(ResManager.loadKDString("YEAR函数不支持该类型“%1$s”的日期格式。", "YearCalculate_1", "fi-bcm-business", new Object[0]),param.toString())));
							  return;
						}
						
					}
					
				} catch (Exception e) {
				  f.setException(e);
				  return;
				}
				f.setValue(BigInteger.valueOf(result));
		    return;
		}
		
		f.setValue(BigInteger.valueOf(1899));
		return;

	}
	
	
	
	/**
	 * The regexes check only the start of the text. SimpleDateFormat.parse then reads the leading
	 * year and month and ignores the rest, so "2023-05-31" gives 2023, while "202305..." takes its
	 * first four digits directly.
	 */
	private Integer getYearByPatern(String dateStr) throws ParseException{
		String pattern="";
		if(dateStr.matches("^\\d{4}[-]\\d{2}.*"))
		{
			pattern="yyyy-MM";		
		}
		else if(dateStr.matches("^\\d{4}[/]\\d{2}.*"))
		{
			pattern="yyyy/MM";		
		}
		else if(dateStr.matches("^\\d{6}.*"))
		{
			return Integer.parseInt(dateStr.substring(0, 4));		
		}
		else {
			return 0;
		}
			
			SimpleDateFormat dateFormat=new SimpleDateFormat(pattern);
			Date date=dateFormat.parse(dateStr);;
			Calendar c=Calendar.getInstance();
			c.setTime(date);
			return c.get(Calendar.YEAR);
	}
	
	
	private Integer covertFromOADateYear(double d) throws ParseException{
		SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");
	    Date baseDate = myFormat.parse("30 12 1899");
		
		Calendar c=Calendar.getInstance();
		c.setTime(baseDate);
		// The fractional part of the day count is dropped, and both the formatter and the calendar
		// use the default time zone.
		c.add(Calendar.DAY_OF_MONTH,(int)d);
		return c.get(Calendar.YEAR);
	}
    
}
