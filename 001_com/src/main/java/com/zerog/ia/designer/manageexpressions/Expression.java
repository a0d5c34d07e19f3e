/*
 * Holds one named expression: an ID, its text, a display name and a vector of Rule objects, with
 * lookups and removals that match rules by rule ID ignoring case. getRules and getAllRules both
 * return the stored vector itself, so edits through either change this expression's rules.
 * setRules swaps in the caller's vector, and later add and remove calls act on that vector.
 */
package com.zerog.ia.designer.manageexpressions;

import com.zerog.ia.installer.Rule;
import com.zerog.ia.script.AbstractScriptObject;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class Expression extends AbstractScriptObject {

	private String expressionID = ""; //$NON-NLS-1$
	private String expression = ""; //$NON-NLS-1$
	private String expressionName = ""; //$NON-NLS-1$
	private Vector<Rule> rules = new Vector<Rule>();
	
	private final String EXPRESSION_DISPLAY_STRING = "RX"; 
	
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	public String getExpressionID() {
		return expressionID;
	}
	public void setExpressionID(String expressionID) {
		this.expressionID = expressionID;
	}
	public String getExpressionName() {
		return expressionName;
	}
	public void setExpressionName(String expressionName) {
		this.expressionName = expressionName;
	}
	public Vector<Rule> getRules() {
		return rules;
	}
	public void setRules(Vector<Rule> rules) {
		this.rules = rules;
	}
	/**
	 * Returns the first rule whose ID equals id after both are trimmed, ignoring case, so " Rx1 "
	 * matches "rx1"; a null id or no match gives null.
	 */
	public Rule getRuleByID(String id) {
		Rule rItem = null;
		for (Iterator<Rule> ruleIterator = this.rules.iterator(); ruleIterator.hasNext();) {
			Rule r = ruleIterator.next();
			String rid = r.getRuleId();
			if (((id == null) || (!id.trim().equalsIgnoreCase(rid.trim())))) continue;
			rItem = r;
			break;
		}

		return rItem;
	}
	public boolean addRuleToExpression(Rule rule) {
		return this.rules.add(rule);
	}	
	public boolean addAllRulesToExpression(Vector<Rule> rules) {
		return this.rules.addAll(rules);
	}
	public Vector<Rule> getAllRules() {
		return this.rules;
	}
	/**
	 * Unlike getRuleByID this compares without trimming, so an ID with extra spaces is not found
	 * here.
	 */
	public boolean isRuleExists(Rule rule) {
		  boolean exists = false;
		    for (Iterator<Rule> ruleIterator = this.rules.iterator(); ruleIterator.hasNext();) {
		      Rule eachRule = ruleIterator.next();
		      String id = eachRule.getRuleId();
		      if (rule.getRuleId().equalsIgnoreCase(id)) {
		        exists = true;
		        break;
		      }
		    }
		    return exists;
	}
	//generates an ID that starts with "RX"
	public void generateAndSetExpressionID() {
		Random randomNumber = new Random();
	    // nextInt() % 10000 lies in -9999..9999 and Math.abs maps it to 0..9999; for example
	    // -123456 gives -3456, then 3456, and the ID "RX3456".
	    int ruleNo = Math.abs(randomNumber.nextInt()%10000);
	    this.setExpressionID(EXPRESSION_DISPLAY_STRING+ruleNo);
	}
	/**
	 * Removes only the first rule whose ID matches rule's ID ignoring case and returns true; no
	 * match, or any exception raised on the way, returns false. The loop breaks right after
	 * remove(index), so the iterator is not advanced past the change.
	 */
	public boolean removeRule(Rule rule) {
		  boolean removed = false;
		    try
		    {
		      int index = 0;
		      Rule r = null;
		      for (Iterator<Rule> ruleIterator = this.rules.iterator(); ruleIterator.hasNext();) {
		        Rule eachRule = ruleIterator.next();
		        String id = eachRule.getRuleId();
		        if (rule.getRuleId().equalsIgnoreCase(id)) {
		          r = this.rules.remove(index);
		          break;
		        }
		        index++;
		      }

		      if (r != null)
		        removed = true;
		    }
		    catch (Exception e)
		    {
		    }
		    return removed;
	}
}
