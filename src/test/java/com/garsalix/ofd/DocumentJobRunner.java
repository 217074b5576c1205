package com.garsalix.ofd;

import com.garsalix.ofd.utils.GarsaLixUtils;

import net.lingala.zip4j.ZipFile;

/**
 * Runs an executor from behind the licence check the way GarsaLixHummer.doExecute does: the pages
 * from setPagen (all pages when none were set), then before(), execute(pages, zip), after().
 */
public class DocumentJobRunner {

	public static void run(KGExecute job, ZipFile zip) throws Exception {
		if (job.pagens == null) {
			job.pagens = new int[GarsaLixUtils.getTotalPage(zip)];
			for (int i = 0; i < job.pagens.length; i++) {
				job.pagens[i] = i + 1;
			}
		}
		job.before();
		job.execute(job.pagens, zip);
		job.after();
	}
}
