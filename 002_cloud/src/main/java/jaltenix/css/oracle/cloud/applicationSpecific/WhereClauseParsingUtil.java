/*
 * Strips conditions that reference bind parameters out of a SQL WHERE clause so it can run without
 * values. The clause is parsed with JSqlParser into an expression tree. cleanExpression walks that
 * tree recursively, using null to mean "remove this node", and each clean* helper decides whether
 * losing a child removes its parent. AND/OR nodes keep their surviving side. Comparisons, IS NULL,
 * BETWEEN and function calls disappear entirely once any operand is removed. Surviving nodes are
 * mostly updated in place. The result is always a string starting with "where", and "where 1 = 1"
 * when nothing survives.
 */
package jaltenix.css.oracle.cloud.applicationSpecific;

import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExcludesExpression;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IncludesExpression;
import net.sf.jsqlparser.expression.operators.relational.IsBooleanExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.ParenthesedStatement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public class WhereClauseParsingUtil {
  /**
   * Example: "where a = :x and b = 1" parses to AND(a = :x, b = 1). The equality loses its right
   * side, so the AND keeps only its right branch, and the result is "where b = 1".
   */
  public static String removeParameterizedStatementsFromWhereClause(String pWhere) {
    String where = pWhere;
    if (FlexCommonUtils.isNotEmpty(where)) {
      // Collapse double colons into single colons before parsing
      where = where.replace("::", ":");
      // Replace {name} style template placeholders with a marker parameter
      where = where.replaceAll(":\\{[^}]+}", ":CSS_INVALID_TEMPLATE_PARAM");
    }
    return cleanWhereClauseString(where, WhereClauseParsingUtil::isParamExpression);
  }

  /**
   * pRemoveExpressionFunction marks the nodes to drop. Any parse failure surfaces as a
   * RuntimeException wrapping the parser's exception.
   */
  public static String cleanWhereClauseString(
      String pWhere, Function<Expression, Boolean> pRemoveExpressionFunction) {
    if (FlexCommonUtils.isEmpty(pWhere)) {
      return "where 1 = 1";
    }
    try {
      String expressionString = pWhere;
      // A fragment beginning with "and" has no left operand, so "and x = 1" is parsed as "1 = 1
      // and x = 1". A leading "where" is stripped because parseCondExpression accepts only the
      // condition.
      if (expressionString.toLowerCase().trim().startsWith("and")) {
        expressionString = String.format("1 = 1 %s", expressionString);
      } else if (expressionString.toLowerCase().trim().startsWith("where")) {
        expressionString = expressionString.trim().substring("where".length()).trim();
      }
      Expression whereExpression = CCJSqlParserUtil.parseCondExpression(expressionString);
      Expression cleanedWhere = cleanExpression(whereExpression, pRemoveExpressionFunction);
      if (cleanedWhere == null) {
        return "where 1 = 1";
      }
      return String.format("where %s", cleanedWhere);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The predicate is tested first at every node, so a matching node is dropped before its children
   * are looked at. Unlisted node types, such as columns and literals, are returned unchanged.
   */
  @Nullable
  private static Expression cleanExpression(Expression expr, Function<Expression, Boolean> pRemoveExpressionFunction) {
    if (expr == null || pRemoveExpressionFunction.apply(expr)) {
      return null;
    }
    if (expr instanceof ParenthesedExpressionList pel) {
      return cleanParenthesedExpressionList(pRemoveExpressionFunction, pel);
    }
    if (expr instanceof ParenthesedStatement ps) {
      // The statement is cleaned in place; a subquery left with no select items removes it.
      return cleanParenthesedStatement(pRemoveExpressionFunction, ps) == null ? null : expr;
    }
    if (expr instanceof Between betweenExpr) {
      return cleanBetweenExpression(pRemoveExpressionFunction, betweenExpr);
    }
    if (expr instanceof InExpression inExpr) {
      return cleanInExpression(pRemoveExpressionFunction, inExpr);
    }
    if (expr instanceof net.sf.jsqlparser.expression.Function func) {
      return cleanFunctionExpression(func, pRemoveExpressionFunction);
    }
    if (expr instanceof IsNullExpression nullExpr) {
      return cleanNullExpression(nullExpr, pRemoveExpressionFunction);
    }
    if (expr instanceof IsBooleanExpression booleanExpr) {
      return cleanBooleanExpression(booleanExpr, pRemoveExpressionFunction);
    }
    if (expr instanceof ExistsExpression existsExpr) {
      return cleanExistsExpression(existsExpr, pRemoveExpressionFunction);
    }
    if (expr instanceof IncludesExpression includesExpr) {
      return cleanIncludesExpression(includesExpr, pRemoveExpressionFunction);
    }
    if (expr instanceof ExcludesExpression excludesExpr) {
      return cleanExcludesExpression(excludesExpr, pRemoveExpressionFunction);
    }
    if (expr instanceof BinaryExpression binaryExpr) {
      return cleanBinaryExpression(pRemoveExpressionFunction, binaryExpr);
    }
    return expr;
  }

  /**
   * For "x IS TRUE", removing x removes the whole test.
   */
  private static Expression cleanBooleanExpression(
      IsBooleanExpression booleanExpr, Function<Expression, Boolean> pRemoveExpressionFunction) {
    Expression left = cleanExpression(booleanExpr.getLeftExpression(), pRemoveExpressionFunction);
    if (left == null) {
      return null;
    }
    booleanExpr.setLeftExpression(left);
    return booleanExpr;
  }

  /**
   * EXISTS depends only on its subquery, so a removed subquery removes the predicate.
   */
  private static Expression cleanExistsExpression(
      ExistsExpression pExistsExpr, Function<Expression, Boolean> pRemoveExpressionFunction) {
    Expression right = cleanExpression(pExistsExpr.getRightExpression(), pRemoveExpressionFunction);
    if (right == null) {
      return null;
    }
    pExistsExpr.setRightExpression(right);
    return pExistsExpr;
  }

  /**
   * The right side is cleaned before the left. Either side being removed drops the whole
   * predicate.
   */
  private static Expression cleanIncludesExpression(
      IncludesExpression pIncludesExpr, Function<Expression, Boolean> pRemoveExpressionFunction) {
    Expression right =
        cleanExpression(pIncludesExpr.getRightExpression(), pRemoveExpressionFunction);
    if (right == null) {
      return null;
    }
    Expression left = cleanExpression(pIncludesExpr.getLeftExpression(), pRemoveExpressionFunction);
    if (left == null) {
      return null;
    }
    pIncludesExpr.setRightExpression(right);
    pIncludesExpr.setLeftExpression(left);
    return pIncludesExpr;
  }

  private static Expression cleanExcludesExpression(
      ExcludesExpression pExcludesExpr, Function<Expression, Boolean> pRemoveExpressionFunction) {
    Expression right =
        cleanExpression(pExcludesExpr.getRightExpression(), pRemoveExpressionFunction);
    if (right == null) {
      return null;
    }
    Expression left = cleanExpression(pExcludesExpr.getLeftExpression(), pRemoveExpressionFunction);
    if (left == null) {
      return null;
    }
    pExcludesExpr.setRightExpression(right);
    pExcludesExpr.setLeftExpression(left);
    return pExcludesExpr;
  }

  /**
   * ":p IS NULL" is removed entirely, because a test on a missing operand has no meaning here.
   */
  private static Expression cleanNullExpression(
      IsNullExpression pNullExpr, Function<Expression, Boolean> pRemoveExpressionFunction) {
    Expression left = cleanExpression(pNullExpr.getLeftExpression(), pRemoveExpressionFunction);
    if (left == null) {
      return null;
    }
    pNullExpr.setLeftExpression(left);
    return pNullExpr;
  }

  /**
   * Parameters are only tested for removal; the cleaned results are not written back. Example:
   * "NVL(:p, 0) = 1" has a removed parameter, so the function and then the enclosing equality are
   * both removed. Named parameters are checked only when the positional list is empty.
   */
  private static Expression cleanFunctionExpression(
      net.sf.jsqlparser.expression.Function func, Function<Expression, Boolean> pRemoveExpressionFunction) {
    if (FlexCommonUtils.isNotEmpty(func.getParameters())) {
      return func.getParameters().stream()
              .anyMatch(p -> cleanExpression(p, pRemoveExpressionFunction) == null)
          ? null
          : func;
    }
    if (FlexCommonUtils.isNotEmpty(func.getNamedParameters())) {
      return func.getNamedParameters().stream()
              .anyMatch(p -> cleanExpression(p, pRemoveExpressionFunction) == null)
          ? null
          : func;
    }
    return func;
  }

  /**
   * Both sides are cleaned before deciding. Example: "a = :x OR b = 2" reduces to "b = 2".
   */
  private static Expression cleanBinaryExpression(
      Function<Expression, Boolean> pRemoveExpressionFunction, BinaryExpression binaryExpr) {
    Expression left = cleanExpression(binaryExpr.getLeftExpression(), pRemoveExpressionFunction);
    Expression right = cleanExpression(binaryExpr.getRightExpression(), pRemoveExpressionFunction);
    if (binaryExpr instanceof AndExpression || binaryExpr instanceof OrExpression) {
      if (left == null && right == null) {
        return null;
      } else if (left == null) {
        return right;
      } else if (right == null) {
        return left;
      } else {
        binaryExpr.setLeftExpression(left);
        binaryExpr.setRightExpression(right);
      }
    } else {
      // Comparisons and arithmetic need both operands, so losing either one drops the node.
      if (left == null || right == null) {
        return null;
      }
      binaryExpr.setLeftExpression(left);
      binaryExpr.setRightExpression(right);
    }
    return binaryExpr;
  }

  /**
   * A removed left operand drops the IN. For a literal list, only the removed items are dropped:
   * "c IN (1, :p, 3)" becomes "c IN (1, 3)", and "c IN (:p)" is removed. A non-list right side,
   * such as a subquery, is cleaned as a single expression.
   */
  private static InExpression cleanInExpression(
      Function<Expression, Boolean> pRemoveExpressionFunction, InExpression inExpr) {
    Expression left = cleanExpression(inExpr.getLeftExpression(), pRemoveExpressionFunction);
    if (left == null) {
      return null;
    }
    Expression right = inExpr.getRightExpression();
    if (right instanceof ExpressionList exprList) {
      List<Expression> newItems =
          exprList.getExpressions().stream()
              .map(e -> cleanExpression((Expression) e, pRemoveExpressionFunction))
              .filter(e -> e != null)
              .toList();
      if (FlexCommonUtils.isEmpty(newItems)) {
        return null;
      }
      exprList.withExpressions(newItems);
    } else {
      Expression cleanedRight = cleanExpression(right, pRemoveExpressionFunction);
      if (cleanedRight == null) {
        return null;
      }
      inExpr.setRightExpression(cleanedRight);
    }

    inExpr.setLeftExpression(left);
    return inExpr;
  }

  /**
   * Any of the three operands being removed drops the BETWEEN, so "d BETWEEN :from AND :to"
   * disappears. The cleaned operands are not set back; the original node is returned.
   */
  private static Between cleanBetweenExpression(
      Function<Expression, Boolean> pRemoveExpressionFunction, Between betweenExpr) {
    Expression left = cleanExpression(betweenExpr.getLeftExpression(), pRemoveExpressionFunction);
    if (left == null) {
      return null;
    }
    Expression start =
        cleanExpression(betweenExpr.getBetweenExpressionStart(), pRemoveExpressionFunction);
    if (start == null) {
      return null;
    }
    Expression end = cleanExpression(betweenExpr.getBetweenExpressionEnd(), pRemoveExpressionFunction);
    if (end == null) {
      return null;
    }
    return betweenExpr;
  }

  /**
   * Surviving items are collected into a new list and handed back to the original node. An empty
   * result removes the parenthesised group.
   */
  private static ParenthesedExpressionList cleanParenthesedExpressionList(
      Function<Expression, Boolean> pRemoveExpressionFunction, ParenthesedExpressionList pel) {
    ParenthesedExpressionList cleanedList = new ParenthesedExpressionList();
    for (Object item : pel) {
      Expression cleanExpr = cleanExpression((Expression) item, pRemoveExpressionFunction);
      if (cleanExpr != null) {
        cleanedList.addExpression(cleanExpr);
      }
    }
    if (FlexCommonUtils.isNotEmpty(cleanedList)) {
      pel.withExpressions(cleanedList);
    } else {
      return null;
    }
    return pel;
  }

  /**
   * Only a parenthesised plain select is changed. Each select item is rebuilt from its cleaned
   * expression, and an empty item list removes the subquery. If every condition in the subquery's
   * WHERE is removed, the WHERE is cleared. Other parenthesised statements pass through untouched.
   */
  private static ParenthesedStatement cleanParenthesedStatement(
      Function<Expression, Boolean> pRemoveExpressionFunction, ParenthesedStatement ps) {
    if (ps instanceof ParenthesedSelect psel) {
      PlainSelect select = psel.getPlainSelect();
      List<SelectItem<?>> cleanedSelectItems = new ArrayList<>();
      for (SelectItem selectItem : select.getSelectItems()) {
        Expression cleanedItem = cleanExpression(selectItem.getExpression(), pRemoveExpressionFunction);
        if (cleanedItem != null) {
          cleanedSelectItems.add(new SelectItem(cleanedItem));
        }
      }
      if (FlexCommonUtils.isEmpty(cleanedSelectItems)) {
        return null;
      }
      select.setSelectItems(cleanedSelectItems);
      Expression cleanWhere = cleanExpression(select.getWhere(), pRemoveExpressionFunction);
      select.setWhere(cleanWhere);
      psel.setSelect(select);
      return psel;
    }
    return ps;
  }

  /**
   * Matches both named parameters such as ":name" and positional "?" parameters.
   */
  private static boolean isParamExpression(Expression expr) {
    return expr instanceof JdbcNamedParameter || expr instanceof JdbcParameter;
  }
}
