/*
 * Watchdog for one test VM: timeout2 <seconds> <command> [args...]
 *
 * Runs the command with the same standard output and error. Each '.' read from standard input
 * starts the full time again; 'q', or the time passing without a '.', kills the command and
 * exits with 1. Otherwise exits with the command's own status once it ends. End of standard
 * input changes nothing.
 */
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/select.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* SIGTERM lets the VM run its shutdown hooks; SIGKILL follows if it has not ended in 5 s. */
static int kill_child(pid_t pid) {
	int status, i;
	kill(pid, SIGTERM);
	for (i = 0; i < 50; i++) {
		if (waitpid(pid, &status, WNOHANG) == pid) return 1;
		usleep(100000);
	}
	kill(pid, SIGKILL);
	waitpid(pid, &status, 0);
	return 1;
}

int main(int argc, char **argv) {
	if (argc < 3) {
		fprintf(stderr, "usage: %s seconds command [args...]\n", argv[0]);
		return 2;
	}
	double timeout = atof(argv[1]);
	pid_t pid = fork();
	if (pid < 0) {
		perror("fork");
		return 2;
	}
	if (pid == 0) {
		/* The command must not read the watchdog's commands. */
		int null = open("/dev/null", O_RDONLY);
		dup2(null, 0);
		execvp(argv[2], argv + 2);
		perror(argv[2]);
		_exit(127);
	}
	double deadline = now() + timeout;
	int input = 1;
	for (;;) {
		int status;
		if (waitpid(pid, &status, WNOHANG) == pid) {
			if (WIFEXITED(status)) return WEXITSTATUS(status);
			return 128 + WTERMSIG(status);
		}
		if (now() > deadline) return kill_child(pid);
		struct timeval tv = { 0, 100000 };
		fd_set fds;
		FD_ZERO(&fds);
		if (input) FD_SET(0, &fds);
		if (select(input ? 1 : 0, &fds, NULL, NULL, &tv) > 0) {
			char buf[256];
			ssize_t n = read(0, buf, sizeof buf);
			if (n <= 0) input = 0;
			for (ssize_t i = 0; i < n; i++) {
				if (buf[i] == '.') deadline = now() + timeout;
				else if (buf[i] == 'q') return kill_child(pid);
			}
		}
	}
}
