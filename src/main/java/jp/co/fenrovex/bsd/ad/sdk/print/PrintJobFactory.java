/*
 * Chooses how a print job is built by asking registered strategies in turn. The strategies sit in
 * one static list shared by every factory instance, so addCreateStrategy must run before
 * createPrintJob. Registration order sets priority, and the first strategy whose canCreate returns
 * true builds the job.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.job.JobFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;

/**
 * 印刷JOBの生成を担うクラス
 */
public class PrintJobFactory extends JobFactory {

	public PrintJobFactory(Context context) {
		super(context);
	}

	public interface CreateStrategy {
		boolean canCreate(IjPrinter printer, PrintSettings settings, PrintProperties prop);

		PrintJob create(Context context, int id, IjPrinter printer, PrintSettings settings,
				PrintProperties prop, int applicationId);
	}

	private static List<CreateStrategy> sCreateStrategyList = new ArrayList<CreateStrategy>();

	/**
	 * 印刷JOBを作成するstrategyをJobFactoryに追加します。
	 * @param createStrategy strategy
	 */
	public static void addCreateStrategy(CreateStrategy createStrategy) {
		sCreateStrategyList.add(createStrategy);
	}

	public PrintJob createPrintJob(IjPrinter printer, PrintSettings settings,
										PrintProperties prop, int applicationId) {
		PrintJob ret = null;
		// The ID is assigned before the search, whether or not any strategy matches.
		int id = assignJobId();

		// 生成が可能なStrategyを選択
		for (CreateStrategy cs : sCreateStrategyList) {
			if (cs.canCreate(printer, settings, prop)) {
				ret = cs.create(getContext(), id, printer, settings, prop, applicationId);
				break;
			}
		}

		// Null when no strategy accepts, including when none is registered.
		return ret;
	}
}
